package com.peltara.appssecurity.android.scan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.peltara.appssecurity.providers.EventProvider;
import com.peltara.appssecurity.security.ScanScope;
import com.peltara.appssecurity.ui.dashboard.SecurityState;
import com.peltara.scan.IAssertionReactor;
import com.peltara.scan.IAssertionReactorFactory;
import com.peltara.scan.IScanContext;
import com.peltara.scan.IScanListener;
import com.peltara.scan.IScannableResource;
import com.peltara.scan.IScanner;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

/**
 * Abstract implementation of IScanListener aimed at making implementations cleaner and smaller
 * Abstracts the associated changes to the global state as well.
 */
public abstract class AbstractScanListener implements IScanListener {
    public static final Logger logger = LoggerFactory.getLogger(AbstractScanListener.class);

    public final Context context;
    public final PackageManager packageManager;
    public final EventProvider eventProvider;

    public AbstractScanListener(Context context,
                                PackageManager packageManager,
                                EventProvider eventProvider) {
        this.context = context;
        this.packageManager = packageManager;
        this.eventProvider = eventProvider;
    }

    /**
     * Perform work needed when the scanner starts.
     * Before it actually starts to scan.
     */
    public abstract void onScanBegin();

    /**
     * Perform work required when the scan has ended and all applications have been processed.
     *
     * @param numScannedApps Number of apps scanned
     */
    public abstract void onScanFinished(int numScannedApps);

    /**
     * Perform work when a progress occurs.
     *
     * @param totalNumApps   Number of apps to scan
     * @param currentAppNum  The number of the currently scanned application
     * @param applicationInfo  The application being scanned
     */
    public abstract void onAppProgress(int totalNumApps,
                                       int currentAppNum,
                                       ApplicationInfo applicationInfo);

    /**
     * Performed work needed when a scan finishes.
     *
     * @param context the {@link IScanContext} implementation used for the scan.
     */
    @Override
    public final void finishedScan(IScanContext context) {
        logger.debug("Finished Scan");
        // The count comes from the shared SecurityState rather than from this context, so it is
        // whatever the last scan stored there; LocalScanner stores it only after both of its
        // passes have run.
        onScanFinished(SecurityState.getInstance().getTotalNumApps());
    }

    /**
     * Performed work for when a scan is finished for one scannable resource.
     *
     * @param resource the {@link IScannableResource} that was scanned.
     * @param context  the {@link IScanContext} implementation used for the scan.
     */
    @Override
    public final void finishedScanOf(IScannableResource resource, IScanContext context) {
        // Handle Reactor callbacks for non-nested resources
        if (resource.getParent() == null) {
            // Only top-level resources reach this point. A missing reactor factory or a null
            // reactor skips the reactor step without error.
            logger.debug("finishedScanOf: {}", resource.getUri());
            IAssertionReactorFactory reactorFactory = context.getAssertionReactorFactory();
            if (reactorFactory != null) {
                IAssertionReactor reactor = reactorFactory.forResource(resource);
                if (reactor != null) {
                    reactor.execute(resource, context);
                }
            }
        }

        // skip marking for full scan
        ScanScope scanScope = (ScanScope)context.getProperty("scan_scope");
        // A missing scan_scope property is treated as not a full scan, so the resource is still
        // reported to the event provider.
        if (scanScope == null || !scanScope.isFullScan()) {
            eventProvider.onResourceScanned(resource);
        }
    }

    @Override
    public final void finishedScanWith(IScanner scanner, IScannableResource resource,
                                       IScanContext context) {
        // do nothing
    }

    /**
     * LocalScanner sends one call with completed 0 and a null resource before its first app, then
     * one per app: with 3 apps that is (0,3), (1,3), (2,3), (3,3).
     */
    @Override
    public final void progress(IScanner scanner, IScanContext context,
                               IScannableResource resource,
                               int completed, int remaining) {
        // Any call with completed 0 starts the scan, whatever the resource is.
        if (completed == 0) {
            onScanBegin();
        } else if (resource instanceof ScannableApplication) {
            // The total arrives in the remaining slot, so the two counts are passed swapped to
            // match onAppProgress(total, current). Calls for resources that are not applications
            // are ignored.
            final ScannableApplication app = (ScannableApplication) resource;
            onAppProgress(remaining, completed, app.getPackageInfo().applicationInfo);
        }
    }

    /**
     * No-op implementation.
     * Performed when a scan of all resources by one scanner starts.
     *
     * @param context the {@link IScanContext} implementation used for the scan.
     */
    @Override
    public final void startingScan(IScanContext context) {
        logger.debug("Starting Scan");
    }

    /**
     * No-op implementation. Performed when a scan of one resource by one scanner starts.
     *
     * @param resource the {@link IScannableResource} about to be scanned.
     * @param context  the {@link IScanContext} implementation used for the scan.
     */
    @Override
    public final void startingScanOf(IScannableResource resource, IScanContext context) {
        // Only applications are logged; other resources pass through silently.
        if (resource instanceof ScannableApplication) {
            ScannableApplication app = (ScannableApplication) resource;
            logger.debug("startScan: {}({})",
                    app.getPackageName(),
                    app.getName());
        }
    }

    @Override
    public void startingScanWith(IScanner scanner, IScannableResource resource, IScanContext context) {
        // do nothing
    }
}
