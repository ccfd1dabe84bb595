package com.peltara.metronclient;

public interface MetronSenderComponent {
    MetronEventSender metronEventSender();

    MetronSenderConfigProvider metronSenderConfigProvider();
}
