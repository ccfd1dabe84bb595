package com.peltara.vpncore

import android.content.SharedPreferences
import com.peltara.androidcommons.AndroidCommonsComponent
import com.peltara.commonplatform.Components
import com.peltara.vpncore.internal.VpnStatsImpl

class VpnStatsFactory {
    companion object {
        fun getInstance(sharedPreferences: SharedPreferences): VpnStats =
            VpnStatsImpl(sharedPreferences, Components.from(AndroidCommonsComponent::class.java).systemWrapper())
    }
}
