package com.peltara.threatcore;

import com.peltara.threatcore.localdetection.LocalDetectionPreconditions;

public interface ThreatCoreComponent {
    LocalDetectionPreconditions localDetectionPreconditions();
}
