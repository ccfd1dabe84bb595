package com.peltara.sdkcoresecurity.internal

import android.content.SharedPreferences
import com.peltara.sdkcoresecurity.SdkCoreSecurityConfig
import com.peltara.sdkcoresecurity.SdkRegistrationRetryConfigStore

/**
 * Persists the start's config, which loadConfigFromPrefs reads back on every start; the retry
 * settings go to [SdkRegistrationRetryConfigStore].
 */
class SdkCoreSecurityConfigStore(val sharedPreferences: SharedPreferences) {

    fun setConfig(config: SdkCoreSecurityConfig) {
        sharedPreferences.edit()
                .putString("operational_mode_key", config.operationalMode.name)
                .putString("sdk_region_key", config.sdkRegion.name)
                .putString("external_identifier_key", config.externalIdentifier)
                .apply()
        SdkRegistrationRetryConfigStore.INSTANCE.setSdkRegistrationRetryConfig(config.sdkRegistrationRetryConfig)
    }

    companion object {
        @Volatile
        var instance: SdkCoreSecurityConfigStore? = null
    }
}
