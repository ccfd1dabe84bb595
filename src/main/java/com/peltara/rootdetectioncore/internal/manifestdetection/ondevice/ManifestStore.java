package com.peltara.rootdetectioncore.internal.manifestdetection.ondevice;

import android.content.Context;

import com.peltara.androidcommons.util.UuidUtils;
import com.peltara.bluffdale.enums.AnomalousFirmwareClassification;
import com.peltara.bluffdale.enums.AnomalousFirmwareSignal;
import com.peltara.bluffdale.messages.security.AnomalousFirmwareEvent;
import com.peltara.bluffdale.messages.security.ConfigurationProperty;
import com.peltara.bluffdale.messages.security.File;
import com.peltara.bluffdale.messages.security.Library;
import com.peltara.commonplatform.Components;
import com.peltara.metronclient.MetronSenderComponent;
import com.peltara.policymanager.PolicyManagerComponent;
import com.peltara.rootdetectioncore.RootDetectionStatus;
import com.peltara.rootdetectioncore.internal.RootDetectionListenerWrapper;
import com.peltara.rootdetectioncore.internal.RootDetectionProcessor;
import com.peltara.rootdetectioncore.internal.db.RootDetectionStore;
import com.peltara.threatcore.ThreatDataStoreFactory;
import com.peltara.threatcore.ThreatLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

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

    public void handleLibraryMatches(Map<Long, OnDeviceManifestDetector.MatchGroup2<Library>> groups) {
        handleMatches(RootDetectionStatus.Category.NEWSROOM_LIBRARY, groups);
    }

    public void handleFileMatches(Map<Long, OnDeviceManifestDetector.MatchGroup2<File>> groups) {
        handleMatches(RootDetectionStatus.Category.NEWSROOM_FILE, groups);
    }

    public void handleConfigMatches(Map<Long, OnDeviceManifestDetector.MatchGroup2<ConfigurationProperty>> groups) {
        handleMatches(RootDetectionStatus.Category.NEWSROOM_CONFIGURATION, groups);
    }

    /**
     * One manifest's matches, grouped by assessment id: each group is a detection reported with its
     * matched hashes; assessments the manifest no longer matches are resolved, and a manifest with
     * no match reports the category secure.
     */
    private <T> void handleMatches(RootDetectionStatus.Category category,
                                   Map<Long, OnDeviceManifestDetector.MatchGroup2<T>> groups) {
        resolveDetections(category, groups.keySet());
        if (groups.isEmpty()) {
            publishStatus(null, category, Collections.<String>emptyList());
        }
        for (Map.Entry<Long, OnDeviceManifestDetector.MatchGroup2<T>> group : groups.entrySet()) {
            processDetection(group.getKey(), category, AnomalousFirmwareSignal.ON_DEVICE_MANIFEST,
                    new AnomalousFirmwareEvent.Context.Builder().build(), AnomalousFirmwareClassification.JAILBREAK);
            publishStatus(group.getKey(), category, new ArrayList<>(group.getValue().keys));
        }
    }

    /** Resolves every manifest detection. */
    public void reset() {
        resolveDetections(RootDetectionStatus.Category.NEWSROOM_FILE, Collections.<Long>emptySet());
        resolveDetections(RootDetectionStatus.Category.NEWSROOM_CONFIGURATION, Collections.<Long>emptySet());
        resolveDetections(RootDetectionStatus.Category.NEWSROOM_LIBRARY, Collections.<Long>emptySet());
    }
}
