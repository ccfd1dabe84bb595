package com.peltara.devicedata.internal

import android.content.Context
import android.os.Build
import com.peltara.androidcommons.util.AndroidDeviceInfoUtils
import com.peltara.bluffdale.messages.types.Hardware
import com.peltara.commonplatform.Components
import com.peltara.devicedata.DeviceDataType
import com.peltara.metronclient.MetronEventSender
import com.peltara.metronclient.MetronSenderComponent
import java.util.EnumMap

/**
 * Reads the device data and sends it as a Hardware manifest through metron.
 */
class DeviceDataSender(
    private val deviceInfo: AndroidDeviceInfoUtils,
    private val metronEventSender: MetronEventSender
) : BaseDeviceDataSender() {

    constructor(context: Context) : this(AndroidDeviceInfoUtils(context),
            Components.from(MetronSenderComponent::class.java).metronEventSender())

    override val deviceData: EnumMap<DeviceDataType, Any>
        get() {
            val data = EnumMap<DeviceDataType, Any>(DeviceDataType::class.java)
            deviceInfo.brand?.let { data[DeviceDataType.BRAND] = it }
            deviceInfo.deviceModel?.let { data[DeviceDataType.MODEL] = it }
            Build.VERSION.RELEASE?.let { data[DeviceDataType.OS_VERSION] = it }
            data[DeviceDataType.API_LEVEL] = Build.VERSION.SDK_INT
            return data
        }

    override fun sendDeviceData() {
        metronEventSender.send(hardware())
    }

    override fun sendDeviceDataImmediately() {
        metronEventSender.sendImmediateUnsafe(hardware())
    }

    private fun hardware(): Hardware {
        val data = deviceData
        return Hardware.Builder()
                .brand(data[DeviceDataType.BRAND] as String?)
                .model(data[DeviceDataType.MODEL] as String?)
                .os_version(data[DeviceDataType.OS_VERSION] as String?)
                .api_level(data[DeviceDataType.API_LEVEL] as Int?)
                .build()
    }
}
