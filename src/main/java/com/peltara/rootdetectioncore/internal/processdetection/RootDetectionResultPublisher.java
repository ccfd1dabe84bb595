package com.peltara.rootdetectioncore.internal.processdetection;

import android.content.Context;

import com.peltara.androidcommons.util.UuidUtils;
import com.peltara.bluffdale.enums.AnomalousFirmwareClassification;
import com.peltara.bluffdale.enums.AnomalousFirmwareSignal;
import com.peltara.bluffdale.messages.security.AnomalousFirmwareEvent;
import com.peltara.commonplatform.Components;
import com.peltara.metronclient.MetronSenderComponent;
import com.peltara.policymanager.PolicyManagerComponent;
import com.peltara.rootdetectioncore.RootDetectionStatus;
import com.peltara.rootdetectioncore.internal.RootDetectionListenerWrapper;
import com.peltara.rootdetectioncore.internal.RootDetectionProcessor;
import com.peltara.rootdetectioncore.internal.db.RootDetectionStore;
import com.peltara.threatcore.ThreatDataStoreFactory;
import com.peltara.threatcore.ThreatLoader;

import java.util.Collections;
import java.util.Map;

/**
 * The processor of the isolated-process scan: results map each matched assessment id to the
 * evidence the remote scan returned.
 */
public final class RootDetectionResultPublisher extends RootDetectionProcessor {
    private static final RootDetectionStatus.Category CATEGORY =
            RootDetectionStatus.Category.ISOLATED_PROCESS_MOUNT_POINT_DETECTION;

    public RootDetectionResultPublisher(Context context) {
        super(RootDetectionStore.getInstance(context), new RootDetectionListenerWrapper(),
                Components.from(MetronSenderComponent.class).metronEventSender(),
                Components.from(PolicyManagerComponent.class).policyManager(),
                Components.from(PolicyManagerComponent.class).policyManagerProvider(),
                new ThreatLoader(context), new ThreatDataStoreFactory(context).getThreatDataStore(), new UuidUtils());
    }

    /**
     * Assessments missing from the results are resolved; null (the detector stopped) or empty
     * results report the category secure.
     */
    public void publishResults(Map<Long, String> results) {
        if (results == null) {
            results = Collections.emptyMap();
        }
        resolveDetections(CATEGORY, results.keySet());
        if (results.isEmpty()) {
            publishStatus(null, CATEGORY, Collections.<String>emptyList());
        }
        for (Map.Entry<Long, String> result : results.entrySet()) {
            processDetection(result.getKey(), CATEGORY, AnomalousFirmwareSignal.ISOLATED_PROCESS_MOUNT_POINT_MAGISK,
                    new AnomalousFirmwareEvent.Context.Builder().build(), AnomalousFirmwareClassification.JAILBREAK);
            publishStatus(result.getKey(), CATEGORY, Collections.singletonList(result.getValue()));
        }
    }
}
