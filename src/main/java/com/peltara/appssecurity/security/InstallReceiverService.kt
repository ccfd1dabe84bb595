/*
 * Handles package broadcasts delivered as queued work: packages added, removed or changed, and
 * external applications becoming available or unavailable. onHandleWork ensures a main-looper
 * Handler, initialises the app services, drops everything unless auto scan is on, then dispatches
 * by action. For an added package, handlePackageIntent stamps the install time in SecurityDB, runs
 * the application and privacy scans unless the app is ignored, and posts a safe or not-safe
 * notification from the stored threat assessment. A real removal purges privacy data and resolves
 * threats. Package-changed intents only log and adjust two counters kept in the companion object.
 */
package com.peltara.appssecurity.security

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.net.Uri
import android.os.Handler
import androidx.core.app.LookoutJobIntentService
import com.peltara.androidcommons.AndroidCommonsComponent
import com.peltara.androidcommons.util.HandlerUtils
import com.peltara.androidcommons.util.URIUtils
import com.peltara.androidcommons.util.UuidUtils
import com.peltara.androidcommons.wrappers.SystemWrapper
import com.peltara.appssecurity.db.SecurityDB
import com.peltara.appssecurity.util.LogUtils
import com.peltara.appssecurity.util.SecurityUtils
import com.peltara.commonplatform.Components
import com.peltara.newsroom.listeners.ApplicationChangeListenerList
import com.peltara.security.threatnet.kb.Assessment
import com.peltara.security.threatnet.kb.ResponseKind
import net.jcip.annotations.GuardedBy
import java.util.Date

/**
 *  Handles package install/remove intents and shows an alert if
 *  the package is not safe and auto scan on app install is turned on.
 */
open class InstallReceiverService : LookoutJobIntentService() {

    /**
     * Built from the main looper the first time onHandleWork runs, then kept for later work.
     */
    @GuardedBy("APP_SCAN_LOCK")
    private var mainHandler: android.os.Handler? = null

    /**
     * Listeners receive an app URI for each added, removed or externally changed package.
     */
    private val changeListeners = ApplicationChangeListenerList

    /**
     * Supplies the GUID given to a ResourceData record that has none.
     */
    private val uuidUtils = UuidUtils()

    override fun onHandleWork(intent: Intent) {
        if (mainHandler == null) {
            logger.debug("Creating  mainHandler.")
            mainHandler = Handler(HandlerUtils.getMainLooperOrThrow())
        }

        // If initialisation throws IllegalStateException, for example when no app services
        // provider is set, the intent is dropped after logging and nothing else runs.
        try {
            initializeLookoutApplication()
            logger.debug("Initialized.")
        } catch (ise: IllegalStateException) {
            logger.error("Ignoring intent, because Lookout Security SDK is not initialized", ise)
            return
        }


        val settingsProvider = Components.from(AppsSecurityComponent::class.java).settingsProvider()

        // With auto scan off, every action is ignored, removals and external-storage changes
        // included, so no listener, DB update or notification happens.
        if (!settingsProvider.shouldAutoScan()) {
            return
        }

        // An intent without an action is dropped silently.
        val action = intent.action ?: return

        when (action) {

            Intent.ACTION_PACKAGE_CHANGED -> {

                val packageName = if (intent.data != null) intent.data!!.schemeSpecificPart else null

                // The new instance is discarded; only PackageChangedHelper's companion logger is
                // used below.
                PackageChangedHelper()
                val helperLogger = PackageChangedHelper.logger

                // Log the components reported as changed
                if (intent.action.equals(Intent.ACTION_PACKAGE_CHANGED)) {
                    helperLogger.debug("Package changed: {}, action {}", intent.data?.schemeSpecificPart, intent.action)
                    if (intent.hasExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST)) {
                        val changedComponents = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST)
                        if (changedComponents != null) {
                            for ((index, componentName) in changedComponents.withIndex()) {
                                helperLogger.debug("changedComponentNameList[{}]={}", index, componentName)
                            }
                        } else {
                            helperLogger.error("changedComponentNameList null")
                        }
                    }
                }

                // changeIsOverlayEnablement checks whether the change was caused by an overlay change.
                val changeIsOverlayEnablement = if (intent.action.equals(Intent.ACTION_PACKAGE_CHANGED)) {
                    val extras = intent.extras
                    if (extras != null) {
                        helperLogger.debug("Checking reason of package change")
                        extras.getString("android.intent.extra.REASON") == "android.intent.action.OVERLAY_CHANGED"
                    } else {
                        false
                    }
                } else {
                    false
                }

                // Overlay-driven changes are counted and end the work here, so they never reach
                // the whole-package check.
                if (changeIsOverlayEnablement) {
                    overlayPackageCount ++
                    logger.debug("handlePackageChanged changeIsOverlayEnablement")
                    return
                }

                // changeIsWholePackage checks whether the changed component is the package itself.
                var changedComponent: String? = null
                // A whole-package change means the reported changed component equals the package
                // name itself. For example, data package:com.example with the single listed
                // component com.example gives true, while com.example/.MainActivity gives false.
                val appUri = intent.data
                val changeIsWholePackage = if (intent.action.equals(Intent.ACTION_PACKAGE_CHANGED) && appUri != null) {
                    val appPackageName = appUri.schemeSpecificPart
                    if (intent.hasExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST)) {
                        val changedComponents = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST)
                        // Only a list with exactly one entry supplies the component. With zero or
                        // several entries it stays null, and the single
                        // EXTRA_CHANGED_COMPONENT_NAME string is tried instead.
                        if (changedComponents != null && changedComponents.size == 1) {
                            helperLogger.debug("Single changed component reported")
                            changedComponent = changedComponents[0]
                        }
                    }
                    if (changedComponent == null && intent.extras != null) {
                        changedComponent = intent.extras!!.getString(Intent.EXTRA_CHANGED_COMPONENT_NAME)
                    }
                    helperLogger.debug("Changed component {} of package {}", changedComponent, appPackageName)
                    changedComponent == appPackageName
                } else {
                    false
                }

                // A whole-package change logs both counters and then resets them, so each log
                // shows the partial and overlay changes seen since the previous whole-package
                // change. Any other change increments partialPackageCount.
                if(changeIsWholePackage) {
                    logger.error("handlePackageChanged changeIsWholePackage true for {}, should process telemetry, " +
                        "partialPackageCount={}, overlayPackageCount={}",
                        packageName, partialPackageCount, overlayPackageCount)
                    partialPackageCount = 0
                    overlayPackageCount = 0
                } else {
                    partialPackageCount ++
                    logger.debug("handlePackageChanged changeIsWholePackage false")
                }
            }


            Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_ADDED -> handlePackageIntent(intent)

            Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE, Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE -> {

                // Each package in EXTRA_CHANGED_PACKAGE_LIST becomes an app URI passed to the
                // listeners. The list must be present, since the !! below throws
                // NullPointerException when it is missing.
                val changedPackages = intent.getStringArrayListExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST)
                for (packageName in changedPackages!!) {

                    val uri = URIUtils.getAppUriFromPackageName(packageName)

                    logger.debug("Notifying {} of change to external application", uri)
                    changeListeners.onChange(uri)

                }
            }

            else -> logger.error("Don't know how to handle intent: $action")
        }

    }


    /**
     * Handles a package added or removed intent and scans a newly installed app.
     *
     * @param intent the intent that signalled the package change
     */
    fun handlePackageIntent(intent: Intent) {
        val action = intent.action
        logger.debug("Received action: {}", action)

        // Without a data URI there is no package to act on, so nothing happens.
        val dataUri: Uri = intent.data ?: return
        val packageName = dataUri.schemeSpecificPart

        // Get a handle to the ApplicationsSecurity component to retrieve its application
        // services
        val appComponent = Components.from(AppsSecurityComponent::class.java)

        /* Intents about this app itself are not scanned */
        if (packageName == appComponent.appServicesProvider().getAppPackageName()) {
            // For the host app itself, only a replacing install, meaning its own update, is
            // reported through onLookoutUpdated; the host app is never scanned.
            if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                appComponent.eventProvider().onLookoutUpdated()
            }
            return
        }

        val appUri = URIUtils.getAppUriFromPackageName(packageName)

        // A failure to open the DB is logged and treated as no previous record; this value only
        // feeds the log lines below.
        val previousData: ResourceData?
        previousData = try {
            getSecurityDB().getResourceDataByURI(appUri)
        } catch (e: SQLiteCantOpenDatabaseException) {
            logger.error("Failed to open Security DB ", e)
            null
        }

        if (previousData == null) {
            logger.debug("No previous installed version information for app URI {} and package {}",
                LogUtils.getSanitizedUriOrPath(appUri),
                LogUtils.getSanitizedPackageName(packageName))
        } else {
            logger.debug("Previous installed version hash is '{}'", previousData.fileHash)
        }

        // Listeners hear of every install, but the scan and its notifications run only when
        // install-check auto scan is enabled.
        if (PACKAGE_ADDED_EXTRA == action) {
            logger.debug(intent.data!!.toString())
            val installedAppUri = URIUtils.getAppUriFromPackageName(intent.data!!.schemeSpecificPart)

            val settingsProvider = appComponent.settingsProvider()
            val notificationProvider = appComponent.notificationProvider()

            // Tell the observer of a new app.
            changeListeners.onChange(installedAppUri)

            if (settingsProvider.shouldAutoScanInstallCheck()) {
                val isUpgrade = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)

                // Starts as the sanitised package name and is replaced by the app's trimmed label
                // once the package is found. A package that is gone by lookup time aborts the work
                // with a not-found notification.
                var appName = LogUtils.getSanitizedPackageName(packageName)
                val pm = Components.from(AndroidCommonsComponent::class.java).packageManager()
                val installedPackage: PackageInfo
                try {
                    // Permissions and signatures are requested with the package info, which is
                    // then passed to both the application scan and the privacy scan.
                    val flags = PackageManager.GET_PERMISSIONS or PackageManager.GET_SIGNATURES
                    installedPackage = pm.getPackageInfo(packageName, flags)
                    appName = installedPackage.applicationInfo!!.loadLabel(pm).toString().trim()
                } catch (e: PackageManager.NameNotFoundException) {
                    logger.error("App installed but then could not be found: " + appName,
                        e.javaClass.name)
                    notificationProvider.notifyAppScanAbortedNotFound(packageName)
                    return
                }

                notificationProvider.notifyAppScanStarted(applicationContext, appName)
                val context = applicationContext

                val notifyProvider = appComponent.notificationProvider()

                // Scan the installed application
                try {
                    // Loads or creates the app's ResourceData, gives it a GUID when it has none,
                    // stamps the install-intent time and saves it, all before any scanning.
                    val securityDB = SecurityDB.getInstance()
                    var data = securityDB.getResourceDataByURI(installedAppUri)

                    val now = Date(SystemWrapper().currentTimeMillis())

                    if (data == null) {
                        data = ResourceData(installedAppUri)
                    }

                    if (data.guid == null) {
                        data.guid = uuidUtils.randomUuid
                    }
                    data.installIntentObservedTimestamp = now
                    securityDB.replaceResourceData(data)

                    // On an upgrade, the display name is recomputed and saved again only when it
                    // differs from the stored one.
                    if (isUpgrade) {
                        val displayName =
                            SecurityUtils.getDisplayNameOfResourceData(data)

                        if (displayName != null && displayName != data.displayName) {
                            data.displayName = displayName

                            getSecurityDB().replaceResourceData(data)
                        }
                    }


                    // Ignored apps skip both scans and get neither a safe nor a not-safe
                    // notification.
                    val isIgnored = data.isIgnored

                    if (!isIgnored) {
                        // not ignored so continue scanning
                        val securityService = SecurityService.getInstance()

                        // do activities rules etc
                        securityService.executeApplicationScan(context, installedPackage)

                        val appServices =
                            Components.from(AppsSecurityComponent::class.java).appServicesProvider()

                        // do privacy scan etc
                        appServices.performPrivacyScan(context, installedPackage)

                        // The assessment is read back after the scans. A null assessment, a
                        // NO_ACTION or MONITOR response, or severity below MODERATE all give
                        // notSafe false. Any other response at MODERATE or higher gives true.
                        val threat = securityDB.lookupThreatAssessment(installedAppUri)

                        val notSafe = threat != null && threat.response != ResponseKind.NO_ACTION &&
                                threat.response != ResponseKind.MONITOR &&
                                threat.severity.atLeast(Assessment.Severity.MODERATE)

                        if (notSafe) {
                            notifyProvider.notifyAppNotSafe(context,
                                packageName, appName, threat)
                        } else {
                            notifyProvider.notifyAppIsSafe(context,
                                packageName, appName, isUpgrade)
                        }
                    }
                } catch (e: Throwable) {
                    // Any Throwable from the DB update, the scans or the lookup is caught, logged
                    // and reported as a failed scan instead of propagating.
                    logger.error("Error scanning app", e)
                    notifyProvider.notifyScanFailed(context, appName)
                }

            }

        } else if (PACKAGE_REMOVED_EXTRA == action) {

            logger.debug(dataUri.toString())

            val appName = dataUri.schemeSpecificPart
            val removedAppUri = URIUtils.getAppUriFromPackageName(appName)

            val securityDB = SecurityDB.getInstance()

            val appComponent = Components.from(AppsSecurityComponent::class.java)
            val notifyProvider = appComponent.notificationProvider()
            // A removal that is part of an update (EXTRA_REPLACING) is skipped entirely. A real
            // removal notifies listeners, purges privacy data, resolves the app's threat in
            // SecurityDB and posts a removed notification.
            val isApkUpdating = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)

            if (!isApkUpdating) {
                changeListeners.onChange(removedAppUri)

                // Purge privacy data of the removed package
                appComponent.appServicesProvider().purgePrivacyPackage(appName)

                // Resolve any threat of the removed app
                securityDB.resolveThreatByURI(removedAppUri)

                notifyProvider.notifyAppRemoved(appName)
            }
        }

    }

    /**
     * Being open lets a subclass supply the database. Only the previous-record lookup and the
     * upgrade display-name save go through it; other DB access calls SecurityDB.getInstance
     * directly.
     */
    open fun getSecurityDB(): SecurityDB {
        return SecurityDB.getInstance()
    }

    /**
     * Initializes the components of the app services provider
     *
     * @throws IllegalStateException if the app services provider is not set
     */
    @Throws(IllegalStateException::class)
    open fun initializeLookoutApplication() {
        // The elvis throw turns a null provider into the IllegalStateException that onHandleWork
        // catches.
        val appServices =
            Components.from(AppsSecurityComponent::class.java).appServicesProvider()
                ?: throw IllegalStateException()

        appServices.initializeComponents()
    }

    companion object {

        private const val PACKAGE_ADDED_EXTRA = Intent.ACTION_PACKAGE_ADDED
        private const val PACKAGE_REMOVED_EXTRA = Intent.ACTION_PACKAGE_REMOVED


        /**
         * Both counters live in the companion, so all instances share them. They count
         * overlay-driven and partial package changes since the last whole-package change.
         */
        var overlayPackageCount = 0

        var partialPackageCount = 0

    }
}
