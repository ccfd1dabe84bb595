package com.peltara.rootdetectioncore;

public interface RootDetectionComponent {
    RootDetection rootDetection();

    RootDetectionConfigProvider rootDetectionConfigProvider();
}
