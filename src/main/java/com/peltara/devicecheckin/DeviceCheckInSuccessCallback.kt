package com.peltara.devicecheckin

/**
 * Told after a check-in was sent.
 */
interface DeviceCheckInSuccessCallback {
    fun onDeviceCheckInSuccess()
}
