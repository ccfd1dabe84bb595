/*
 * Turns VPN properties generation errors into safe-browsing pause notifications: onError maps the
 * error type to a SafeBrowsingPausedReason and passes it straight to the publisher. Two error
 * types have dedicated reasons, and every other type becomes UNKNOWN.
 */
package com.peltara.safebrowsingcore.internal

import com.peltara.safebrowsingcore.SafeBrowsingPausedReason
import com.peltara.safebrowsingcore.pausedreason.SafeBrowsingPausedReasonPublisher
import com.peltara.vpncore.vpnproperties.VpnPropertiesGenerationErrorHandler
import com.peltara.vpncore.vpnproperties.VpnPropertiesGenerationErrorType

/**
 * Maps a VPN properties generation error type to a safeBrowsingPausedReason and publishes it.
 */
class VpnPropertiesGenerationErrorHandlerImpl(
    private val safeBrowsingPausedReasonPublisher: SafeBrowsingPausedReasonPublisher
) : VpnPropertiesGenerationErrorHandler {
    /**
     * Each call publishes exactly one paused reason; repeated errors are forwarded each time, with
     * no filtering here.
     */
    override fun onError(vpnPropertiesGenerationErrorType: VpnPropertiesGenerationErrorType) {
        safeBrowsingPausedReasonPublisher.notifyPaused(
            vpnPropertiesGenerationErrorType.privateIpPropertiesFailureTypeToSBPausedReasonType())
    }

    /**
     * The else branch means any error type added later maps to UNKNOWN instead of failing to
     * compile.
     */
    private fun VpnPropertiesGenerationErrorType.privateIpPropertiesFailureTypeToSBPausedReasonType() =
        when (this) {
            VpnPropertiesGenerationErrorType.PRIVATE_IP_ADDRESS_NOT_FOUND ->
                SafeBrowsingPausedReason.NO_PRIVATE_IP
            VpnPropertiesGenerationErrorType.INVALID_LINK_PROPERTIES ->
                SafeBrowsingPausedReason.INVALID_LINK_PROPERTIES
            else -> SafeBrowsingPausedReason.UNKNOWN
        }
}
