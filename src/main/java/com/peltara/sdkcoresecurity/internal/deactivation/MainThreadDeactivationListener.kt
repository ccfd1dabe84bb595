/*
 * Wraps a deactivation listener so that success and failure callbacks are posted to the given
 * Handler and passed on to the delegate from there, which lets callers report from any thread. A
 * null delegate turns both into no-ops.
 */
package com.peltara.sdkcoresecurity.internal.deactivation

import android.os.Handler
import com.peltara.sdkcoresecurity.SdkErrorType

internal class MainThreadDeactivationListener(
    private val delegate: SdkCoreSecurityDeactivationListener?,
    private val mainThreadHandler: Handler
) : SdkCoreSecurityDeactivationListener {

    override fun onDeactivationSuccess() {
        mainThreadHandler.post {
            notifyDeactivationSuccess()
        }
    }

    private fun notifyDeactivationSuccess() {
        delegate?.onDeactivationSuccess()
    }

    override fun onDeactivationFailure(errorType: SdkErrorType) {
        mainThreadHandler.post {
            notifyDeactivationFailure(errorType)
        }
    }

    private fun notifyDeactivationFailure(errorType: SdkErrorType) {
        delegate?.onDeactivationFailure(errorType)
    }
}
