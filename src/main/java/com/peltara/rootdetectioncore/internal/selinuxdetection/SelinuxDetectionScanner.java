package com.peltara.rootdetectioncore.internal.selinuxdetection;

import android.content.Context;

import com.peltara.androidcommons.util.FileFactory;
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
import com.peltara.rootdetectioncore.internal.RootDetectionRule;
import com.peltara.rootdetectioncore.internal.db.RootDetectionStore;
import com.peltara.threatcore.ThreatDataStoreFactory;
import com.peltara.threatcore.ThreatLoader;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;

/**
 * Reads the SELinux enforcing state from selinuxfs and reports it under the SELinux category: a
 * permissive kernel ("0" in the enforce file) matches an enabled getenforce rule; an enforcing or
 * unreadable state reports the category clean.
 */
public final class SelinuxDetectionScanner extends RootDetectionProcessor {
    static final String ENFORCE_PATH = "/sys/fs/selinux/enforce";
    private static final RootDetectionStatus.Category CATEGORY = RootDetectionStatus.Category.SELINUX_DETECTION;

    private final FileFactory fileFactory;

    public SelinuxDetectionScanner(Context context) {
        this(context, new FileFactory());
    }

    public SelinuxDetectionScanner(Context context, FileFactory fileFactory) {
        super(RootDetectionStore.getInstance(context), new RootDetectionListenerWrapper(),
                Components.from(MetronSenderComponent.class).metronEventSender(),
                Components.from(PolicyManagerComponent.class).policyManager(),
                Components.from(PolicyManagerComponent.class).policyManagerProvider(),
                new ThreatLoader(context), new ThreatDataStoreFactory(context).getThreatDataStore(), new UuidUtils());
        this.fileFactory = fileFactory;
    }

    public void scan(RootDetectionRule rule) {
        boolean permissive = false;
        try (BufferedReader reader = new BufferedReader(new FileReader(fileFactory.newFile(ENFORCE_PATH)))) {
            String line = reader.readLine();
            permissive = line != null && "0".equals(line.trim());
        } catch (IOException e) {
            LOGGER.debug("[root-detection] cannot read the SELinux state: {}", e.getMessage());
        }
        report(rule, permissive);
    }

    public void report(RootDetectionRule rule, boolean permissive) {
        if (rule == null || !rule.getEnabled() || !permissive) {
            resolveDetections(CATEGORY, Collections.<Long>emptySet());
            publishStatus(null, CATEGORY, Collections.<String>emptyList());
            return;
        }
        resolveDetections(CATEGORY, Collections.singleton(rule.getAssessmentId()));
        processDetection(rule.getAssessmentId(), CATEGORY, AnomalousFirmwareSignal.SELINUX_GETENFORCE,
                new AnomalousFirmwareEvent.Context.Builder().build(),
                AnomalousFirmwareClassification.ACCESS_CONTROL_VIOLATION);
        publishStatus(rule.getAssessmentId(), CATEGORY, Collections.singletonList(ENFORCE_PATH));
    }
}
