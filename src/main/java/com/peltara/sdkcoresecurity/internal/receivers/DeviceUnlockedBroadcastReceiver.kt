package com.peltara.sdkcoresecurity.internal.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityStarter

/**
 * Enabled in APP_DEFENSE mode: once the user unlocks the device, an enrolled SDK starts its
 * background services (startBackgroundServices does nothing when they run already).
 */
class DeviceUnlockedBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (Intent.ACTION_USER_UNLOCKED == intent.action || Intent.ACTION_USER_PRESENT == intent.action) {
            SdkCoreSecurityStarter.ensureComponents(context.applicationContext)
            if (SdkCoreSecurityStarter.isEnrollmentComplete()) {
                SdkCoreSecurityStarter.startBackgroundServices(context.applicationContext)
            }
        }
    }
}
