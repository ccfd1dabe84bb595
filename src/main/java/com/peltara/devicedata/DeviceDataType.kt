package com.peltara.devicedata

/**
 * The values that make up the device data.
 */
enum class DeviceDataType {
    BRAND,
    MODEL,
    OS_VERSION,
    API_LEVEL
}
