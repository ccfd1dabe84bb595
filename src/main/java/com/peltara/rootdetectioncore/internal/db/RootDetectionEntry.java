package com.peltara.rootdetectioncore.internal.db;

import com.peltara.bluffdale.enums.AnomalousFirmwareClassification;
import com.peltara.bluffdale.messages.security.AnomalousFirmwareEvent;
import com.peltara.rootdetectioncore.RootDetectionStatus;
import com.peltara.security.threatnet.kb.ResponseKind;

/**
 * One stored detection: an assessment's match in a category, kept until it is resolved.
 */
public final class RootDetectionEntry {
    public RootDetectionStatus.Category category;
    public long assessmentId;
    public String guid;
    public long detectedAt;
    public ResponseKind responseKind;
    public AnomalousFirmwareClassification classification;
    public AnomalousFirmwareEvent.Context context;
}
