/*
 * Stores the VPN permission state in shared preferences as a VpnPermissionState name and announces
 * changes through the permission state publisher. Every read first makes sure the current key
 * exists, moving over an older boolean key if one is present, so getPermissionState may write to
 * the store. setPermissionState relies on that read to skip unchanged states. A separate revoked
 * flag is written under its own key and does not affect the state read here.
 */
package com.peltara.vpncore.internal

import android.content.SharedPreferences
import com.peltara.commonclient.application.ApplicationScope
import com.peltara.shaded.slf4j.LoggerFactory
import com.peltara.vpncore.VpnPermissionState
import com.peltara.vpncore.VpnPermissionStateDao
import com.peltara.vpncore.VpnPermissionStatePublisher

@ApplicationScope
class VpnPermissionStateDaoImpl(
    @JvmField val defaultSharedPreferences: SharedPreferences,
    private val vpnPermissionStatePublisher: VpnPermissionStatePublisher
) : VpnPermissionStateDao {

    @JvmField
    val logger = LoggerFactory.getLogger(VpnPermissionStateDaoImpl::class.java)

    override fun getPermissionState(): VpnPermissionState {
        // Runs only while the current key is absent; after that the legacy key is ignored, though
        // it is left in the store.
        if (!defaultSharedPreferences.contains(VPN_PERMISSION_STATE)) {
            val prevState: VpnPermissionState
            if (!defaultSharedPreferences.contains(LegacyKeys.VPN_PERMISSION_STATE)) {
                prevState = VpnPermissionState.PermissionInit
            } else {
                // For data migration do the following in setup:
                // * Migrate value associated with LegacyKeys.VPN_PERMISSION_STATE to the current key
                val vpnPermissionGranted = defaultSharedPreferences.getBoolean(LegacyKeys.VPN_PERMISSION_STATE, false)
                // The legacy value is a plain boolean, so it maps only to granted or not granted;
                // PermissionInit is used only when neither key exists.
                prevState = if (vpnPermissionGranted) {
                    VpnPermissionState.PermissionGranted
                } else {
                    VpnPermissionState.PermissionNotGranted
                }
            }

            defaultSharedPreferences
                .edit()
                .putString(VPN_PERMISSION_STATE, prevState.name)
                .apply()
        }

        // apply() updates the in-memory preferences at once, so this read sees the value just
        // migrated even before it reaches disk.
        val vpnPermissionName = defaultSharedPreferences.getString(
            VPN_PERMISSION_STATE,
            VpnPermissionState.PermissionInit.name
        )

        // VPN_PERMISSION_STATE is only ever stored as the name of a VpnPermissionState. If the
        // stored value is invalid anyway, it is reset to PermissionInit.
        return try {
            VpnPermissionState.valueOf(vpnPermissionName!!)
        } catch (e: IllegalArgumentException) {
            logger.error("[vpn-service] found invalid VpnPermissionState in store", e)
            val prevState = VpnPermissionState.PermissionInit
            defaultSharedPreferences
                .edit()
                .putString(VPN_PERMISSION_STATE, prevState.name)
                .apply()
            prevState
        }
    }

    /**
     * Writes and publishes only on an actual change, so setting the same state twice publishes
     * once.
     */
    fun setPermissionState(newState: VpnPermissionState) {
        if (newState != getPermissionState()) {
            logger.debug("[vpn-service] setting VPN permission state to {}", newState.name)
            defaultSharedPreferences
                .edit()
                .putString(VPN_PERMISSION_STATE, newState.name)
                .apply()
            vpnPermissionStatePublisher.publish(newState)
        }
    }

    fun setPermissionRevoked(isRevoked: Boolean) {
        defaultSharedPreferences
            .edit()
            .putBoolean(VPN_PERMISSION_REVOKED, isRevoked)
            .apply()
    }

    object LegacyKeys {
        const val VPN_PERMISSION_STATE = "VpnPermissionEventHandler.vpn_permission_state"
    }

    companion object {
        private const val VPN_PERMISSION_STATE = "vpn_permission_state"
        private const val VPN_PERMISSION_REVOKED = "vpn_permission_revoked"
    }
}
