package com.peltara.sdkcoresecurity.internal

import com.peltara.commonplatform.Components
import com.peltara.enrollment.EnrollmentComponent
import com.peltara.sdkcoresecurity.CoreSecurityComponent

/**
 * A local deactivation: stops the enrollment and raises the disassociation, whose observer
 * ([SdkCoreSecurityStarter.update]) resets the SDK and reports deactivation success.
 */
internal class DeactivationTask : Runnable {

    override fun run() {
        Components.from(EnrollmentComponent::class.java).enrollment().stop()
        Components.from(CoreSecurityComponent::class.java).coreSecurityObservable().notifyDeviceDisassociated()
    }
}
