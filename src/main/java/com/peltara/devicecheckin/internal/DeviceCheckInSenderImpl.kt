package com.peltara.devicecheckin.internal

import com.peltara.androidcommons.util.Iso8601Date
import com.peltara.commonplatform.Components
import com.peltara.device_checkin.events.DeviceCheckin
import com.peltara.metronclient.MetronEventSender
import com.peltara.metronclient.MetronSenderComponent
import java.util.UUID

/**
 * Sends a DeviceCheckin event, with a new event guid and the device's time, through metron.
 */
class DeviceCheckInSenderImpl(private val metronEventSender: MetronEventSender) : DeviceCheckInSender {

    constructor() : this(Components.from(MetronSenderComponent::class.java).metronEventSender())

    override fun send() {
        metronEventSender.send(
            DeviceCheckin.Builder()
                .event_guid(UUID.randomUUID().toString())
                .device_timestamp(Iso8601Date().toString())
                .build()
        )
    }
}
