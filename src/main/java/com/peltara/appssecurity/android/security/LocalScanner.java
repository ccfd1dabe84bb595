/*
 * Scans every application listed in a manifest in two passes. Each stored record is matched to an
 * installed app and given a hash; apps that AppIntelHelper reports as processed go to the policy
 * pass, which saves the record, reports progress and runs scanResource on the app and each split
 * APK. The rest only have their stored assessments asserted, with splits ignored. Afterwards the
 * number of manifest records is stored in SecurityState, the total that
 * AbstractScanListener.finishedScan passes to onScanFinished. The manifest must be set before
 * scan(context), or the scan only logs a warning.
 */
package com.peltara.appssecurity.android.security;

import com.peltara.androidcommons.util.AndroidVersionUtils;
import com.peltara.appssecurity.android.scan.ApkScannableResource;
import com.peltara.appssecurity.android.scan.ApplicationApkFile;
import com.peltara.appssecurity.android.scan.BaseScanner;
import com.peltara.appssecurity.android.scan.ScannableApplication;
import com.peltara.appssecurity.android.scan.ScannableManifest;
import com.peltara.appssecurity.db.SecurityDB;
import com.peltara.appssecurity.scan.AssertionCallback;
import com.peltara.appssecurity.security.ResourceData;
import com.peltara.appssecurity.security.appintel.AppIntelHelper;
import com.peltara.appssecurity.ui.dashboard.SecurityState;
import com.peltara.appssecurity.util.PackageUtils;
import com.peltara.commonplatform.Components;
import com.peltara.javacommons.util.HashUtils;
import com.peltara.policymanager.PolicyManagerComponent;
import com.peltara.policymanager.PolicyManagerProvider;
import com.peltara.scan.HasAssessment;
import com.peltara.scan.IScanContext;
import com.peltara.scan.ScannerException;
import com.peltara.scan.SignatureContext;
import com.peltara.security.threatnet.kb.Assessment;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scans the applications of a manifest, asserting stored assessments for some of them and
 * running the policies for the rest. The scan data is saved into the database.
 *
 * This class is not thread safe, make sure to apply appropriate synchronization when calling its
 * methods.
 */
public class LocalScanner extends BaseScanner {
    public static final Logger logger = LoggerFactory.getLogger(LocalScanner.class);

    public final SecurityDB securityDB = SecurityDB.getInstance();
    public final PolicyManagerProvider policyManagerProvider =
            Components.from(PolicyManagerComponent.class).policyManagerProvider();
    /**
     * Set by scan(context, manifest); it stays set afterwards, so a later scan(context) reuses it.
     */
    public ScannableManifest manifest;

    @Override
    public void scan(IScanContext context) throws ScannerException {
        if (manifest == null) {
            logger.warn("Scan with no resource");
            return;
        }

        // Holds our loaded list of applications
        List<ResourceData> resourcesData = manifest.getResourcesData();

        Map<ScannableApplication, ResourceData> appsToScan = new HashMap<>();
        Map<ScannableApplication, ResourceData> appsToLog = new HashMap<>();

        // Records whose URI does not resolve are skipped, yet still count in the total stored in
        // SecurityState.
        for (ResourceData resourceData : resourcesData) {
            final ScannableApplication scannableApp = getResourceByUri(resourceData);
            if(scannableApp == null) {
                logger.warn("failed to get scannable resource for: {}, ignoring it in the scan",
                        resourceData.getUri());
                continue;
            }

            final String hash = getHashForResource(scannableApp, resourceData);
            final boolean hasAppIntel = AppIntelHelper.isAppIntelProcessed(resourceData, hash);
            // The hash is written back so doLogApps can read it from the record later.
            resourceData.setFileHash(hash);
            if (hasAppIntel) {
                appsToLog.put(scannableApp, resourceData);
            } else {
                scannableApp.ignoreSplitsScan();
                appsToScan.put(scannableApp, resourceData);
            }
        }
        // The assertion-only pass runs first and sends no progress events; only the policy pass
        // reports progress.
        doScanWithAppIntel(appsToScan, context);
        doLogApps(appsToLog, context);

        // Store app list size into state
        SecurityState.getInstance().setTotalNumApps(resourcesData.size());
    }

    /**
     * For each app, replays its stored assessments, then calls finishedScanOf and resetAssertions
     * so one app's assertions do not carry into the next. It sends no startingScanOf and saves
     * nothing to the database.
     */
    private void doScanWithAppIntel(Map<ScannableApplication, ResourceData> map,
                                    IScanContext context) {
        for (Map.Entry<ScannableApplication, ResourceData> entry : map.entrySet()) {
            ScannableApplication app = entry.getKey();
            ResourceData resourceData = entry.getValue();
            logger.debug("using appintel data for: {}", app);
            // Assessments are replayed only when a first assessment exists.
            if (resourceData.getFirstAssessment() != null) {
                for (Assessment assessment : resourceData.getAssessments()) {
                    HasAssessment hasAssessment = new HasAssessment(assessment.getId(),
                            new AssertionCallback());
                    hasAssessment.setAssertionContext(new SignatureContext(new byte[] {}));
                    context.assertThat(app, hasAssessment);
                }
            }
            context.finishedScanOf(app, context);
            context.resetAssertions();
        }
    }

    /**
     * Reports progress with completed starting at 0 and remaining fixed at the map size; for three
     * apps the calls are (0,3), (1,3), (2,3), (3,3). AbstractScanListener.progress treats
     * completed 0 as onScanBegin and passes remaining as the total. An empty map sends no progress
     * calls at all.
     */
    private void doLogApps(Map<ScannableApplication, ResourceData> map, IScanContext context)
            throws ScannerException {
        final int size = map.size();
        int appNum = 0;
        for (Map.Entry<ScannableApplication, ResourceData> entry : map.entrySet()) {
            // Interruption is checked only between apps; an app already being scanned runs to
            // completion.
            if (Thread.currentThread().isInterrupted()) {
                throw new ScannerException(new InterruptedException("Interrupted during local scan."));
            }

            if (appNum == 0) {
                // Sent once, before the first app, with a null resource.
                context.progress(this, context, null, 0, size);
            }
            ResourceData resourceData = entry.getValue();
            String hash = resourceData.getFileHash();
            resourceData.setPolicyVersion(policyManagerProvider.getSecurityV3PolicyVersion());
            resourceData.setFileHash(hash);
            // The record is saved with the current policy version before the scan runs, so the
            // save happens even if scanResource throws.
            securityDB.replaceResourceData(resourceData);
            appNum++;

            SecurityState.getInstance().setCurrentAppNumber(appNum);
            context.progress(this, context, entry.getKey(), appNum, size);

            ScannableApplication app = entry.getKey();
            // A failure in one app is logged and the loop continues with its splits and the next
            // app.
            try {
                scanResource(app, context);
            } catch (Exception e) {
                logger.error("Exception thrown during the local scan for " + app, e);
            } finally {
                // Only ApkScannableResource instances are closed here.
                if (app instanceof ApkScannableResource) {
                    app.close();
                }
            }

            app = entry.getKey();
            // Each split APK is scanned as its own ApplicationApkFile resource, and each one is
            // closed whether or not its scan fails.
            for (String splitSourceDir : app.getSplitSourceDirs()) {
                ApplicationApkFile apk = new ApplicationApkFile(splitSourceDir, app);
                try {
                    scanResource(apk, context);
                } catch (Exception e) {
                    logger.error("Exception thrown during the local scan for " + apk, e);
                } finally {
                    apk.close();
                }
            }
        }

    }

    public ScannableApplication getResourceByUri(ResourceData resourceData) {
        // A URI that does not resolve gives null, which scan treats as a record to skip.
        return (ScannableApplication) PackageUtils.getInstance().getResourceByUri(resourceData.getUri());
    }

    /**
     * Returns the hash of the resource to be scanned
     */
    private String getHashForResource(ScannableApplication app, ResourceData resourceData) {
        final String hash;
        // With no stored hash, the hash is computed from the app file. Otherwise the hash in the
        // database record for the same URI is used, and the manifest record's hash is the fallback
        // when no database record exists.
        if (resourceData.getFileHash() == null) {
            hash = HashUtils.asString(app.getFileHash());
        } else {
            ResourceData previousResourceData =
                    securityDB.getResourceDataByURI(app.getUri());
            hash = previousResourceData != null ? previousResourceData.getFileHash() : resourceData.getFileHash();
        }

        return hash;
    }

    public LocalScanner() {
        new AndroidVersionUtils();
    }

    /**
     * Scans an application.
     *
     * @param context current scan context
     * @param manifest manifest of application
     */
    public void scan(IScanContext context, ScannableManifest manifest) throws ScannerException {
        this.manifest = manifest;
        scan(context);
    }
}
