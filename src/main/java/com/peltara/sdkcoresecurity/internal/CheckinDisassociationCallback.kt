/*
 * Turns a ping check-in result that reports disassociation into a device-disassociated
 * notification on the shared CoreSecurityObservable; other results are ignored.
 */
package com.peltara.sdkcoresecurity.internal

import com.peltara.commonplatform.Components
import com.peltara.pingcheckin.CheckinResult
import com.peltara.pingcheckin.PingCheckinResultCallback
import com.peltara.sdkcoresecurity.CoreSecurityComponent

internal class CheckinDisassociationCallback(private val coreSecurityObservable: CoreSecurityObservable) : PingCheckinResultCallback {

    constructor() : this(Components.from(CoreSecurityComponent::class.java).coreSecurityObservable())

    override fun onCheckinResult(result: CheckinResult) {
        if (result.wasDisassociated()) {
            // The flag is cleared before observers are notified, so listeners already see it as
            // false.
            SdkCoreSecurityStarter.sIsLocalReset = false
            coreSecurityObservable.notifyDeviceDisassociated()
        }
    }
}
