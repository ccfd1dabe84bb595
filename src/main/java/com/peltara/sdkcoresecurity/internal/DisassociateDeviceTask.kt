package com.peltara.sdkcoresecurity.internal

/**
 * Runs after the device left the backend (or was deactivated): wipes the SDK's state through
 * [EnrollmentResetTask], which then tells the listener.
 */
internal class DisassociateDeviceTask(private val controller: EnrollmentController) : Runnable {

    override fun run() {
        EnrollmentResetTask(controller).run()
    }
}
