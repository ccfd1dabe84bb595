/*
 * Wipes the SDK's enrollment and stored data and then tells the app's listener, on the main
 * thread, how the SDK ended. run() first looks up its collaborators from the component registry,
 * stops running tasks and the newsroom, clears queued metron events before stopping enrollment,
 * and then erases micropush, retry, device-config, threat, safe-browsing, security, request-queue,
 * acquisition, REST client, newsroom and policy data. It then nulls the SDK's configuration fields
 * and secondary listeners. A local reset reports deactivation success; any other reset reports an
 * initialization failure of type DEVICE_DISASSOCIATED.
 */
package com.peltara.sdkcoresecurity.internal

import android.os.Handler
import android.os.Looper
import com.peltara.acquisition.AcquisitionCleaner
import com.peltara.appssecurity.security.AndroidSecurityCleaner
import com.peltara.commonplatform.Components
import com.peltara.deviceconfig.DeviceConfigComponent
import com.peltara.enrollment.EnrollmentComponent
import com.peltara.manifestmanagercore.ManifestComponent
import com.peltara.metronclient.MetronSenderComponent
import com.peltara.micropushmanagercore.MicropushManagerComponent
import com.peltara.micropush.android.AndroidMicropushDatastore
import com.peltara.newsroom.NewsroomCleaner
import com.peltara.persistentqueue.PersistentRestRequestQueueHelper
import com.peltara.policymanager.PolicyManagerCleaner
import com.peltara.restclient.RestClientCleaner
import com.peltara.safebrowsingcore.db.SafeBrowsingDB
import com.peltara.sdkcoresecurity.CoreSecurityComponent
import com.peltara.sdkcoresecurity.SdkCoreException
import com.peltara.sdkcoresecurity.SdkErrorType
import com.peltara.sdkcoresecurity.SdkRegistrationRetryConfigStore
import com.peltara.sdkcoresecurity.internal.deactivation.MainThreadDeactivationListener
import com.peltara.sdkcoresecurity.internal.deactivation.SdkCoreSecurityDeactivationListener
import com.peltara.sdkcoresecurity.internal.micropush.SharedPrefsTokenDatastore
import com.peltara.threatcore.ThreatDataStoreFactory

internal class EnrollmentResetTask(
    private val controller: EnrollmentController
) : Runnable {

    override fun run() {
        EnrollmentController.logger.info("Reenrollment starting self-destruct sequence")

        val sdkComponent = Components.from(SdkCoreSecurityComponentImpl::class.java)
        val context = sdkComponent.context
        val acquisitionCleaner = AcquisitionCleaner(context)
        val androidSecurityCleaner = AndroidSecurityCleaner()
        val enrollment = Components.from(EnrollmentComponent::class.java).enrollment()
        val metronSender = Components.from(MetronSenderComponent::class.java).metronEventSender()
        Components.from(MicropushManagerComponent::class.java).micropushTokenManager()
        val newsroomCleaner = NewsroomCleaner(context)
        val newsroomManager = Components.from(ManifestComponent::class.java).newsroomManager()
        val persistentQueueHelper = PersistentRestRequestQueueHelper(context)
        val policyManagerCleaner = PolicyManagerCleaner(context)
        val restClientCleaner = RestClientCleaner(context)
        val taskManager = Components.from(CoreSecurityComponent::class.java).sdkCoreSecurityTaskManager()
        val threatDataStoreFactory = ThreatDataStoreFactory(context)
        val deviceConfigStatusStore = Components.from(DeviceConfigComponent::class.java).deviceConfigStatusStore()

        // Running tasks and the newsroom are stopped before any of the stores below are cleared.
        taskManager.stopAllTasks()
        newsroomManager.teardown()

        // to ensure metron starts with a clean slate, clean the
        // event queue before deactivating enrollment service
        metronSender.clear()
        enrollment.stop()

        val micropushTokenDatastore = SharedPrefsTokenDatastore(context)
        val micropushDatastore = AndroidMicropushDatastore(context)
        micropushTokenDatastore.clearPrefs()
        micropushDatastore.clear()

        SdkRegistrationRetryConfigStore.INSTANCE.clear()
        deviceConfigStatusStore.resetDeviceConfigStore()
        threatDataStoreFactory.removeAllDataStores()
        SafeBrowsingDB.getInstance().clear()
        androidSecurityCleaner.cleanAll()
        persistentQueueHelper.clearPersistentQueueDb()
        acquisitionCleaner.deleteDb()
        restClientCleaner.clean()
        newsroomCleaner.clean()
        policyManagerCleaner.clean()

        cleanConfig(sdkComponent)

        // The flag decides which callback the app receives. In the local case, the registered
        // listener must also implement SdkCoreSecurityDeactivationListener, or the cast throws
        // ClassCastException. Both wrappers get a main-looper Handler, so the callback is posted
        // to the main thread rather than run on this one.
        if (SdkCoreSecurityStarter.sIsLocalReset) {
            MainThreadDeactivationListener(
                    SdkCoreSecurityStarter.sSdkCoreSecurityListener as SdkCoreSecurityDeactivationListener,
                    Handler(Looper.getMainLooper())).onDeactivationSuccess()
        } else {
            // A device unregister has occurred. Notify the listener that we are no longer operational.
            MainThreadSdkCoreSecurityListener(
                    SdkCoreSecurityStarter.sSdkCoreSecurityListener,
                    Handler(Looper.getMainLooper())
            ).onInitializationFailure(SdkCoreException(SdkErrorType.DEVICE_DISASSOCIATED, null))
        }
    }

    /**
     * Resets the enrollment-related fields on the component and drops the threat and push-token
     * listeners. The main listener is left in place because run() still needs it after this call
     * to report the outcome.
     */
    private fun cleanConfig(sdkComponent: SdkCoreSecurityComponentImpl) {
        sdkComponent.apply {
            sdkVersionName = null
            enterpriseGuid = null
            conflictPolicy = null
            externalIdentifier = null
            enrollmentType = null
            extraMetadata = null
        }
        SdkCoreSecurityStarter.sSdkCoreSecurityThreatListener = null
        SdkCoreSecurityStarter.sSdkCoreSecurityPushTokenListener = null
    }

}
