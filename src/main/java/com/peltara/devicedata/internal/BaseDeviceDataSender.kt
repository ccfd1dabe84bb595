package com.peltara.devicedata.internal

import com.peltara.devicedata.DeviceDataType
import java.util.EnumMap

/**
 * Sends the device data: queued with the other telemetry, or flushed at once.
 */
abstract class BaseDeviceDataSender {
    abstract val deviceData: EnumMap<DeviceDataType, Any>

    abstract fun sendDeviceData()

    abstract fun sendDeviceDataImmediately()
}
