package com.peltara.appssecurity.security;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.peltara.androidcommons.otto.BusFactory;
import com.peltara.androidcommons.util.UuidUtils;
import com.peltara.appssecurity.android.scan.AbstractScanListener;
import com.peltara.appssecurity.android.scan.AbstractScanningService;
import com.peltara.appssecurity.android.security.ThreatWarningTracker;
import com.peltara.appssecurity.db.SecurityDB;
import com.peltara.commonplatform.Components;
import com.peltara.policymanager.InMemorySecurityPolicy;
import com.peltara.policymanager.PolicyManagerComponent;
import com.peltara.scan.IPolicyFactory;
import com.peltara.scan.IResourceMetadataFactory;
import com.peltara.scan.ResourceMetadata;
import com.peltara.scan.ScannerException;
import com.peltara.scan.SecurityPolicy;
import com.peltara.scan.file.BasicScannableFile;
import com.peltara.scan.file.IFileFactory;
import com.peltara.security.threatnet.kb.Assessment;
import com.peltara.security.threatnet.kb.AssessmentType;
import com.peltara.security.threatnet.kb.ThreatClassification;

import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The app-security scanning service; the SDK's instance is AppSecurityService. Scans apply the
 * policy the policy manager has loaded; the reactor stores threats in SecurityDB and reports them
 * to the apps-security event provider.
 */
public abstract class SecurityService extends AbstractScanningService {
    private static SecurityService instance;

    public static final ReentrantReadWriteLock policyAccessLock = new ReentrantReadWriteLock();

    private InMemorySecurityPolicy loadedPolicy;
    private AppSecurityPolicy appSecurityPolicy;
    private ThreatWarningTracker securityModule;

    protected SecurityService() {
        super(AssessmentType.SECURITY);
    }

    /** The installed service; IllegalStateException before one is set. */
    public static synchronized SecurityService getInstance() {
        if (instance == null) {
            throw new IllegalStateException("No SecurityService set");
        }
        return instance;
    }

    public static synchronized SecurityService getInstanceOnly() {
        return instance;
    }

    public static synchronized void setInstance(SecurityService service) {
        instance = service;
    }

    /** Scans all installed apps on the "Scan" thread. */
    public void executeFullScan(Context context, ScanScope scanScope) {
        executeFullScanWith(getFullScanner(context, scanScope), scanScope);
    }

    /** The loaded policy; ScannerException while none is loaded. */
    @Override
    public synchronized SecurityPolicy getSecurityPolicy() throws ScannerException {
        InMemorySecurityPolicy policy = Components.from(PolicyManagerComponent.class).policyManager().getSecurityPolicy();
        if (policy == null) {
            throw new ScannerException("No policy loaded");
        }
        if (policy != loadedPolicy) {
            loadedPolicy = policy;
            appSecurityPolicy = new AppSecurityPolicy(policy);
        }
        return appSecurityPolicy;
    }

    @Override
    public Lock getPolicyAccessReadLock() {
        return policyAccessLock.readLock();
    }

    @Override
    public IPolicyFactory getPolicyFactory(SecurityPolicy securityPolicy) {
        return resource -> ((AppSecurityPolicy) securityPolicy).heuristicPolicy;
    }

    @Override
    public IFileFactory getFileFactory(SecurityPolicy securityPolicy) {
        return BasicScannableFile::new;
    }

    @Override
    public IResourceMetadataFactory getResourceMetadataFactory(SecurityPolicy policy) {
        return (stream, path, size, extra) -> {
            ResourceMetadata metadata = new ResourceMetadata();
            metadata.put(ResourceMetadata.NAME, path);
            metadata.put(ResourceMetadata.SIZE, (long) size);
            metadata.setMediaType(Components.from(PolicyManagerComponent.class).policyManager().getMediaType(path));
            return metadata;
        };
    }

    /**
     * The assertion reactor, and the scan listener that hands each scanned app to it (an app's
     * scan progress is only logged: the SDK shows none).
     */
    @Override
    public List<Object> getReactors(Context context, boolean isFullScan) {
        List<Object> reactors = super.getReactors(context, isFullScan);
        reactors.add(new AbstractScanListener(context, context.getPackageManager(),
                Components.from(AppsSecurityComponent.class).eventProvider()) {
            @Override
            public void onScanBegin() {
                logger.debug("App scan begins");
            }

            @Override
            public void onScanFinished(int numScannedApps) {
                logger.debug("App scan of {} apps finished", numScannedApps);
            }

            @Override
            public void onAppProgress(int totalNumApps, int currentAppNum, ApplicationInfo applicationInfo) {
                logger.trace("App {} of {}", currentAppNum, totalNumApps);
            }
        });
        return reactors;
    }

    /** The tracker of warned and ignored threat categories, shared by this service's scans. */
    public synchronized ThreatWarningTracker getSecurityModule(Context context) {
        if (securityModule == null) {
            securityModule = new ThreatWarningTracker(context, new BusFactory().getMainThreadBus());
        }
        return securityModule;
    }

    /**
     * A reactor that keeps SECURITY assessments and, when the scan ends, reports the full scan
     * (with the warned threat categories) or its failure to the event provider.
     */
    @Override
    public AssertionReactor getAssertionReactor(Context context) {
        final ThreatWarningTracker module = getSecurityModule(context);
        return new AssertionReactor(context, AssessmentType.SECURITY, SecurityDB.getInstance(), new UuidUtils()) {
            @Override
            public void onScanFinished(ScanScope scanScope) {
                ThreatClassification[] categories = categories();
                Components.from(AppsSecurityComponent.class).eventProvider().onFullScan(resourceCount,
                        applicationCount, 0, categories, counts(categories), scanScope);
            }

            @Override
            public void onScanFailed(ScanScope scanScope, Exception ex) {
                ThreatClassification[] categories = categories();
                Components.from(AppsSecurityComponent.class).eventProvider().onFullScanFailed(applicationCount, 0,
                        applicationCount, categories, counts(categories), scanScope, ex);
            }

            private ThreatClassification[] categories() {
                synchronized (module.categoryCounts) {
                    return module.categoryCounts.keySet().toArray(new ThreatClassification[0]);
                }
            }

            private int[] counts(ThreatClassification[] categories) {
                int[] counts = new int[categories.length];
                synchronized (module.categoryCounts) {
                    for (int i = 0; i < categories.length; i++) {
                        counts[i] = module.categoryCounts.get(categories[i]);
                    }
                }
                return counts;
            }

            @Override
            public boolean isSecurityAssessment(Assessment assessment) {
                return assessment != null && AssessmentType.SECURITY.equals(assessment.getType());
            }

            @Override
            public ThreatWarningTracker getSecurityModule() {
                return module;
            }
        };
    }
}
