package com.peltara.rootdetectioncore.internal.manifestdetection.ondevice;

import android.content.Context;

import com.peltara.androidcommons.util.UuidUtils;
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

/**
 * The processor of the on-device manifest checks, which report under the three newsroom
 * categories.
 */
public final class ManifestStore extends RootDetectionProcessor {
    public ManifestStore(Context context) {
        super(RootDetectionStore.getInstance(context), new RootDetectionListenerWrapper(),
                Components.from(MetronSenderComponent.class).metronEventSender(),
                Components.from(PolicyManagerComponent.class).policyManager(),
                Components.from(PolicyManagerComponent.class).policyManagerProvider(),
                new ThreatLoader(context), new ThreatDataStoreFactory(context).getThreatDataStore(), new UuidUtils());
    }

    /** Resolves every manifest detection. */
    public void reset() {
        resolveDetections(RootDetectionStatus.Category.NEWSROOM_FILE, Collections.<Long>emptySet());
        resolveDetections(RootDetectionStatus.Category.NEWSROOM_CONFIGURATION, Collections.<Long>emptySet());
        resolveDetections(RootDetectionStatus.Category.NEWSROOM_LIBRARY, Collections.<Long>emptySet());
    }
}
