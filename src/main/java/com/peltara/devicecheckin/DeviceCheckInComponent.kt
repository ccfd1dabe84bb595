package com.peltara.devicecheckin

/**
 * The check-in parts that the component root hands out.
 */
interface DeviceCheckInComponent {
    fun deviceCheckInSuccessCallback(): DeviceCheckInSuccessCallback
}
