/*
 * Base class for module scanning services that run a full scan on a background thread, a
 * single-application scan, or a single-file scan against the current security policy. Each path
 * fetches the policy with getSecurityPolicy, holds the subclass's policy read lock for the whole
 * scan, builds an AppScanContext through createScanContext, and releases the lock in a finally
 * block. createScanContext wires in the subclass's factories and the reactors from getReactors,
 * and getReactors also replaces mAssertionReactor, so that field is only fresh once a context has
 * been built. Two static monitors are shared by every instance: policyExecutionLock is handed to
 * each context, and scanLock makes application and file scans run one at a time. The cached
 * moduleStatus is recomputed from the database after each full scan and can be raised by
 * increaseModuleStatus.
 */
package com.peltara.appssecurity.android.scan;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Debug;
import android.os.PowerManager;

import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.androidcommons.BuildInfo;
import com.peltara.androidcommons.CommonConstants;
import com.peltara.appssecurity.db.SecurityDB;
import com.peltara.appssecurity.providers.SettingsProvider;
import com.peltara.appssecurity.security.AppsSecurityComponent;
import com.peltara.appssecurity.security.AppScanContext;
import com.peltara.appssecurity.security.AssertionReactor;
import com.peltara.appssecurity.security.ScanScope;
import com.peltara.appssecurity.util.SecurityUtils;
import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.Components;
import com.peltara.scan.BasicAssertionReactorFactory;
import com.peltara.scan.BasicScanContext;
import com.peltara.scan.BasicScannableResource;
import com.peltara.scan.IAssertionListener;
import com.peltara.scan.IAssertionReactor;
import com.peltara.scan.IPolicyFactory;
import com.peltara.scan.IResourceMetadataFactory;
import com.peltara.scan.IScanListener;
import com.peltara.scan.IScannableResource;
import com.peltara.scan.IScanner;
import com.peltara.scan.IScannerFactory;
import com.peltara.scan.ScannerException;
import com.peltara.scan.SecurityPolicy;
import com.peltara.scan.file.IFileFactory;
import com.peltara.scan.file.IScannableFile;
import com.peltara.security.threatnet.kb.Assessment;
import com.peltara.security.threatnet.kb.AssessmentType;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

/**
 * Abstract scan service class. Provide a common implementation of fullscan
 */
public abstract class AbstractScanningService {

    /**
     * The wake lock tag is this prefix followed by the scan scope's enum name, so each scope gets
     * its own tag.
     */
    public static final String WAKE_LOCK_PREFIX = "SecurityScan/";
    public static final Logger logger = LoggerFactory.getLogger(AbstractScanningService.class);
    /**
     * Module type passed to the database when looking up the highest stored severity for this
     * module.
     */
    protected AssessmentType mModuleType;
    /**
     * Background thread of the running full scan. It is read and written under this object's
     * monitor, set by executeFullScanWith and set back to null by the thread itself when it ends.
     */
    protected Thread mScanThread;

    // used as the policy execution lock of the scan contexts
    public static final Object policyExecutionLock = new Object();

    // serializes application and file scans
    public static final Object scanLock = new Object();


    /**
     * Cached status. It is null until getModuleStatus, updateModuleStatus or increaseModuleStatus
     * first assigns it.
     */
    public CommonConstants.ModuleStatus moduleStatus = null;

    /**
     * One shared factory, returned by getScannerFactory and set on every context that
     * createScanContext builds.
     */
    public final ScannerFactory scannerFactory = new ScannerFactory();


    /**
     * Replaced on each getReactors call. executeScan reads it only after createScanContext, or
     * rebuilds it if a failure came first.
     */
    public AssertionReactor mAssertionReactor = null;

    /**
     * Lazily loads the status from the database the first time, double-checked under the class
     * monitor so concurrent first calls compute it once.
     */
    public CommonConstants.ModuleStatus getModuleStatus() {
        if (moduleStatus == null) {
            synchronized (AbstractScanningService.class) {
                if (moduleStatus == null) {
                    updateModuleStatus(Components.from(AndroidComponent.class).context());
                }
            }
        }
        return moduleStatus;
    }

    public AbstractScanningService(final AssessmentType moduleType) {
        mModuleType = moduleType;
    }

    /**
     * @return the current security policy
     * @throws ScannerException if the policy cannot be obtained
     */
    public abstract SecurityPolicy getSecurityPolicy() throws ScannerException;

    /**
     * Read lock taken around every scan in this class and released in finally, so policy updates
     * that take the matching write lock wait for running scans.
     */
    public abstract Lock getPolicyAccessReadLock();

    /**
     * Provides the specific policy factory implementation for this module
     *
     * @param securityPolicy default security policy in use
     * @return policy factory used by scanner
     */
    public abstract IPolicyFactory getPolicyFactory(
            SecurityPolicy securityPolicy);

    public abstract IFileFactory getFileFactory(SecurityPolicy securityPolicy);

    public abstract IResourceMetadataFactory getResourceMetadataFactory(SecurityPolicy policy);

    public abstract FullScanner getFullScanner(Context context, ScanScope scanScope);

    public IScannerFactory getScannerFactory() {
        return scannerFactory;
    }

    /**
     * Returns a new list holding only a freshly created assertion reactor. createScanContext
     * registers each entry for every listener or reactor interface it implements, so overrides can
     * add more objects.
     */
    public List<Object> getReactors(Context context, final boolean isFullScan) {
        List<Object> reactors = new ArrayList<Object>();
        mAssertionReactor = getAssertionReactor(context);
        reactors.add(mAssertionReactor);

        return reactors;
    }

    /**
     * Provides module specific assertion reactor
     *
     * @param context from the service
     * @return specific module assertion reactor
     */
    public abstract AssertionReactor getAssertionReactor(Context context);

    /**
     * Perform any steps necessary prior to the scan.
     */
    public void preScanStep(IScanner scanner) {
        // Override in module scanner as necessary
    }

    /**
     * Runs one full scan on the calling thread in this order: policy, wake lock, read lock,
     * context, preScanStep, counter reset, scan, then success or failure notice. Failures are
     * logged and reported to the reactor, not rethrown. Afterwards the status is recomputed and
     * completion is announced whether the scan succeeded or not.
     */
    public void executeScan(IScanner scanner,
                               AbstractScanningService service, String autoscanCallerName, ScanScope scanScope) {

        final Context context = Components.from(AndroidComponent.class).context();
        AppScanContext appScanContext = null;
        SecurityPolicy securityPolicy = null;
        PowerManager.WakeLock wakeLock = null;
        boolean successReadLock = false;

        long startTime;
        long scanTime;

        try {
            logger.debug("[policy-refresh] : ");
            startTime = System.currentTimeMillis();
            securityPolicy = getSecurityPolicy();
            long policyRefreshTime = System.currentTimeMillis() - startTime;

            logger.debug("[policy-refresh] Security policy version {} was downloaded in {}ms",
                    securityPolicy.getTimestamp(), policyRefreshTime);

            final String wakeLockTag = WAKE_LOCK_PREFIX + scanScope.name();
            wakeLock = Components.from(AndroidCommonsComponent.class).powerManager()
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
            // Acquired only after the policy was fetched, so a failed policy fetch leaves wakeLock
            // null and the finally block skips the release.
            wakeLock.acquire();

            logger.debug("Obtaining scan lock...");
            startTime = System.currentTimeMillis();

            // get readlock for scanning
            getPolicyAccessReadLock().lock();
            // Set only after lock() returns, so the finally block never unlocks a lock this call
            // does not hold.
            successReadLock = true;
            scanTime = System.currentTimeMillis() - startTime;
            logger.debug("Scan lock obtained in {}ms, beginning scan...", scanTime);

            // Must run before resetCounters, because getReactors inside createScanContext is what
            // assigns the mAssertionReactor used on the next lines.
            appScanContext = createScanContext(context, scanScope, securityPolicy);

            preScanStep(scanner);

            mAssertionReactor.resetCounters();

            // Paired with finishedScan in the finally block, which is sent only when the context
            // exists.
            appScanContext.startingScan(appScanContext);

            scanner.scan(appScanContext);

            logger.debug("Scan completed, {} threat(s) ignored",
                    mAssertionReactor.securityDB.getIgnoredThreatCount(mAssertionReactor.assessmentType));

            // Notify assertion reactor
            mAssertionReactor
                    .onScanFinished(scanScope);
        } catch (final Exception e) {
            logger.error("[apps-security] Error during '" + autoscanCallerName + "' scan.", e);
            // A failure can happen before createScanContext ran, for example while fetching the
            // policy. On a first scan that leaves the field null, so a reactor is created only to
            // report the failure.
            if (mAssertionReactor == null) {
                mAssertionReactor = getAssertionReactor(context);
            }
            // read the ignored threat count before notifying the reactor
            mAssertionReactor.securityDB.getIgnoredThreatCount(mAssertionReactor.assessmentType);
            // Notify assertion reactor
            mAssertionReactor
                    .onScanFailed(scanScope, e);
        } finally {
            if (appScanContext != null) {
                appScanContext.finishedScan(appScanContext);
            }

            logger.trace("Releasing scan lock...");

            if (successReadLock) {
                getPolicyAccessReadLock().unlock();
                logger.trace("Scan lock released.");
            }

            if (wakeLock != null) {
                wakeLock.release();
                logger.trace("Released wake lock");
            }
        }

        // Runs after both success and failure, reloading the status from the highest severity
        // stored for this module.
        updateModuleStatus(context);

        Components
                .from(AppsSecurityComponent.class)
                .notificationProvider()
                .notifyAutoScanComplete(context);

        logger.info("Ending scan");
    }


    /**
     * Scans one resource inside an existing context. A ScannerException is logged and swallowed,
     * while other exceptions propagate. In every case the finally block sends finishedScanOf,
     * resets the assertions and closes the resource.
     */
    public static void scanResource(IScanner scanner, AppScanContext appScanContext,
                                       BasicScannableResource resource) {
        try {

            // notify listeners that we're starting a new scan
            appScanContext.startingScanOf(resource, appScanContext);
            // With a null scanner the context's factory picks a scanner for this resource's type.
            // Otherwise the given scanner is reused for every resource.
            IScanner tempScanner = scanner == null ? appScanContext.getScannerFactory()
                    .forResource(resource) : scanner;
            tempScanner.scan(appScanContext);
        } catch (final ScannerException e) {
            logger
                    .error(
                            "[apps-security] Error executing Application Scan ",
                            e);
        } finally {
            appScanContext.finishedScanOf(resource, appScanContext);
            // need to reset all assertion factories in order to get last critical failure
            appScanContext.resetAssertions();

            if (resource != null) {
                resource.close();
            }
        }
    }

    /**
     * Builds one ApplicationApkFile per split source directory of the application, in the order
     * returned. The list is empty when there are no splits.
     */
    public static ArrayList<IScannableResource> getSplitSourceResources(
            final ScannableApplication application) {
        ArrayList<IScannableResource> splitSourceResources = new ArrayList<IScannableResource>();
        for (String filePath : application.getSplitSourceDirs()) {
            splitSourceResources.add(new ApplicationApkFile(filePath, application));
        }
        return splitSourceResources;
    }

    /**
     * Updates module status based on an assessment severity.  This method exists as a convenience
     * so that assessments that were discovered from scanning outside of
     * {@link #executeScan(IScanner, AbstractScanningService, String, ScanScope)} can notify the module
     * of their aggregate severity.
     */
    public void increaseModuleStatus(Context context, Assessment.Severity severity) {
        // Loads the cached status first, so the RED comparison below never sees an unloaded null.
        moduleStatus = getModuleStatus();
        // The status is replaced when it is not yet RED and the severity is at least MODERATE, or
        // when the severity is at least HIGH. For example, RED with MODERATE leaves it unchanged,
        // while any status with HIGH is replaced by the status mapped from HIGH.
        if ((moduleStatus != CommonConstants.ModuleStatus.RED && severity.atLeast(Assessment.Severity.MODERATE))
                || severity.atLeast(Assessment.Severity.HIGH)) {
            moduleStatus = SecurityUtils.getModuleStatus(severity);
        }
    }

    public void updateModuleStatus(final Context context) {
        final SecurityDB securityDb = SecurityDB.getInstance();
        final Assessment.Severity highestSeverity = securityDb.getHighestSeverity(mModuleType);
        moduleStatus = SecurityUtils.getModuleStatus(highestSeverity);
    }

    /**
     * Builds a context whose factories come from the subclass for this policy and whose listeners
     * and reactor factory come from getReactors. Because of this call, mAssertionReactor is
     * replaced every time a context is built.
     */
    public final AppScanContext createScanContext(Context context,
                                               ScanScope scanScope, SecurityPolicy securityPolicy) {
        final AppScanContext appScanContext = new AppScanContext();
        appScanContext.setPolicyExecutionLock(policyExecutionLock);
        appScanContext.setPolicyFactory(getPolicyFactory(securityPolicy));
        appScanContext.setScannerFactory(getScannerFactory());
        appScanContext.setFileFactory(getFileFactory(securityPolicy));
        appScanContext.setResourceMetadataFactory(getResourceMetadataFactory(securityPolicy));
        // Context properties that scanners can read: the scope of this scan and a flag set to true
        // for zip irregularities.
        appScanContext.setProperty("scan_scope", scanScope);
        appScanContext.setProperty("SUPPRESS_ZIP_IRREGULARITIES",
                Boolean.TRUE);

        // One object may implement several of these interfaces and is registered for each. If
        // several are IAssertionReactor, the last one in the list supplies the factory.
        for (Object r : getReactors(context, scanScope.isFullScan())) {
            if (r instanceof IScanListener) {
                appScanContext.registerScanListener((IScanListener) r);
            }
            if (r instanceof IAssertionListener) {
                appScanContext.registerAssertionListener((IAssertionListener) r);
            }
            if (r instanceof IAssertionReactor) {
                appScanContext.setAssertionReactorFactory(new BasicAssertionReactorFactory(
                        (IAssertionReactor) r));
            }
        }

        return appScanContext;
    }

    /**
     * This will interrupt a scan if a Thread is currently running.
     */
    public synchronized void cancelScanIfRunning() {
        // Interrupting only sets the thread's flag. The scan stops where code checks it, such as
        // the interruption checks in the ScannableManifest constructors.
        if (mScanThread != null) {
            mScanThread.interrupt();
            logger.debug("Interrupting scan thread: " + mScanThread);
        }
    }

    public void executeApplicationScan(Context context, PackageInfo packageInfo) {
        executeApplicationScan(context, packageInfo, null);
    }

    /**
     * Scans an installed package and then each of its split APKs, all with one context under the
     * INSTALL_APP_SCAN scope. Any exception, including one from policy retrieval or a scan, is
     * logged and not rethrown, and the read lock is released only if it was taken.
     */
    public void executeApplicationScan(Context context, PackageInfo packageInfo, IScanner scanner) {
        ArrayList<IScannableResource> scannableResources = new ArrayList<IScannableResource>();
        boolean successReadLock = false;
        try {
            SecurityPolicy securityPolicy = getSecurityPolicy();

            logger.debug("[policy-refresh] : Security policy version {} was downloaded.",
                    securityPolicy.getTimestamp());

            logger.debug("Obtaining scan lock...");
            getPolicyAccessReadLock().lock();
            logger.trace("Scan lock obtained, beginning scan...");
            successReadLock = true;

            AppScanContext appScanContext = createScanContext(context,
                    ScanScope.INSTALL_APP_SCAN, securityPolicy);
            final ScannableApplication application = new ScannableApplication(packageInfo,
                    context.getPackageManager());

            ArrayList<IScannableResource> splitApkFiles = getSplitSourceResources(application);

            // scannableResources = [ScannableApplication, SplitSourceApp[0],..., SplitSourceApp[n]]
            scannableResources.add(application);
            scannableResources.addAll(splitApkFiles);

            // Held inside the policy read lock, so application and file scans never overlap while
            // policy updates still wait for both.
            synchronized (scanLock) {
                for (IScannableResource resource : scannableResources) {
                    // We have to do this in order to avoid the wildcard typing requirements
                    BasicScannableResource basicResource = BasicScannableResource.class
                            .cast(resource);
                    scanResource(scanner, appScanContext, basicResource);
                }
            }
        } catch (final Exception e) {
            logger.error("[apps-security] Error getting security policy while executing Application Scan ", e);
        } finally {
            logger.trace("Releasing scan lock...");
            if (successReadLock) {
                getPolicyAccessReadLock().unlock();
                logger.trace("Scan lock released.");
            }
        }
    }

    public void executeFileScan(Context context, IScannableFile scannableFile, ScanScope scanScope)
            throws ScannerException {
        executeFileScan(context, scannableFile, null, scanScope);
    }

    /**
     * Scans one file under the policy read lock and scanLock. Unlike the other entry points, a
     * ScannerException from the policy or the scan propagates to the caller. A null file is not
     * scanned but the lock is still taken and released, and a non-null file is always closed in
     * the finally block.
     */
    public void executeFileScan(Context context, IScannableFile scannableFile,
                                IAssertionReactor assertionReactor, ScanScope scanScope)
            throws ScannerException {
        SecurityPolicy securityPolicy = getSecurityPolicy();
        logger.debug("[policy-refresh] : Security policy version {} was downloaded.",
                securityPolicy.getTimestamp());

        logger.debug("Obtaining scan lock...");

        try {
            getPolicyAccessReadLock().lock();
            logger.trace("Scan lock obtained, beginning scan...");

            if (scannableFile != null) {
                BasicScanContext scanContext = createScanContext(context, scanScope,
                        securityPolicy);

                // Replaces the reactor factory that createScanContext set from getReactors, so
                // assertions go to the caller's reactor.
                if (assertionReactor != null) {
                    scanContext
                            .setAssertionReactorFactory(new BasicAssertionReactorFactory(
                                    assertionReactor));
                }

                synchronized (scanLock) {
                    try {
                        // notify listeners that we're starting a new scan
                        scanContext.startingScanOf(scannableFile, scanContext);
                        scanContext.getScannerFactory().forResource(scannableFile)
                                .scan(scanContext);
                    } finally {
                        scanContext.finishedScanOf(scannableFile, scanContext);
                    }
                }
            }
        } finally {
            if (scannableFile != null) {
                scannableFile.close();
            }
            logger.trace("Releasing scan lock...");
            getPolicyAccessReadLock().unlock();
            logger.trace("Scan lock released.");
        }
    }

    /**
     * A thread that has finished but not yet cleared the field counts as not running, because of
     * the isAlive check.
     */
    public synchronized boolean isScanRunning() {
        return (mScanThread != null && mScanThread.isAlive());
    }

    /**
     * Starts a full scan on a new minimum-priority thread unless one is still alive. Unregistered
     * devices that have weekly auto-scans disabled are skipped. Synchronized so two callers cannot
     * both see no thread and start two.
     */
    public synchronized void executeFullScanWith(final IScanner scanner, final ScanScope scanScope) {

        if ((mScanThread != null) && (mScanThread.isAlive())) {
            return;
        }

        final AppsSecurityComponent appsSecurityComponent = Components
                .from(AppsSecurityComponent.class);

        final SettingsProvider settingsProvider = appsSecurityComponent.settingsProvider();

        if (settingsProvider.isUnregisteredAutoScan()) {
            // device is not registered
            if (!settingsProvider.isUnregisteredAutoScanWeeklyScanEnabled()) {
                logger.trace("Not starting scan, device not registered, daily scans disabled");
                return;
            }
        }

        // Runtime class name of the concrete service, used only in the error message when the scan
        // fails.
        final String autoscanCallerName = getClass().getName();

        mScanThread = new Thread("Scan") {
            @Override
            public void run() {
                final BuildInfo buildInfo = Components.from(AndroidCommonsComponent.class)
                        .buildInfo();
                // CPU time of this thread is measured only on debug builds. Otherwise the start
                // stays 0 and is never used.
                final long startTime = buildInfo.isDebug() ? Debug.threadCpuTimeNanos() : 0;
                try {
                    // execute scan here and wait for listeners to be notified
                    executeScan(scanner, AbstractScanningService.this, autoscanCallerName,
                            scanScope);
                } catch (Throwable t) {
                    // Catching Throwable makes sure the field reset and the finished event below
                    // run even after an Error.
                    logger.error("Scan error", t);
                }

                // let service know so thread can be destroyed
                synchronized (AbstractScanningService.this) {
                    // Cleared under the same monitor that executeFullScanWith and isScanRunning
                    // use, so a new scan can start once this block is done.
                    mScanThread = null;
                }
                Components.from(AppsSecurityComponent.class).eventProvider()
                        .onScanThreadFinished();

                if (buildInfo.isDebug()) {
                    final long endTime = Debug.threadCpuTimeNanos();
                    final long deltaTime = endTime - startTime;

                    // Converting with TimeUnit truncates, so for example 2,500,000,000 ns logs as
                    // 2500 ms and 2 s.
                    final long deltaTimeInMs = TimeUnit.NANOSECONDS.toMillis(deltaTime);
                    final long deltaTimeInSeconds = TimeUnit.NANOSECONDS.toSeconds(deltaTime);

                    logger.debug("Cpu time: {}ns ({}ms {}s)", deltaTime, deltaTimeInMs,
                            deltaTimeInSeconds);
                }
            }
        };
        logger.info("Starting scan thread: " + mScanThread);
        mScanThread.setPriority(Thread.MIN_PRIORITY);
        mScanThread.start();
    }
}
