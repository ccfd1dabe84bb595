package com.peltara.devicecheckin.internal

/**
 * Sends one device check-in event.
 */
interface DeviceCheckInSender {
    fun send()
}
