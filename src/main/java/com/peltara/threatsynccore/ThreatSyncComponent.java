package com.peltara.threatsynccore;

public interface ThreatSyncComponent {
    ThreatPollManager providesThreatPollManager();
}
