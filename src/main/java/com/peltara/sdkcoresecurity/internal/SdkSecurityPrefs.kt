package com.peltara.sdkcoresecurity.internal

import android.content.Context
import android.content.SharedPreferences
import com.peltara.enrollment.EnrollmentConfig

/**
 * Storage for sdk-core-security-related data.
 *
 * @param sharedPreferences shared preferences to store the data.
 */
class SdkSecurityPrefs(@JvmField val sharedPreferences: SharedPreferences) {

    /**
     * Invalidates authentication indicator.
     */
    fun invalidateAuth() {
        // apply() updates the in-memory value at once and writes to disk asynchronously.
        sharedPreferences.edit()
            .putBoolean(KEY_AUTH_VALID, false)
            .apply()
    }

    /**
     * Stores the [enrollmentType] of the SDK.
     *
     * @param enrollmentType the enrollment type to store
     */
    fun setEnrollmentType(enrollmentType: EnrollmentConfig.EnrollmentType) {
        // Stored as the enum's toString(), so renaming a constant changes the persisted value that
        // readers must parse.
        sharedPreferences.edit()
            .putString(KEY_ENROLLMENT_TYPE, enrollmentType.toString())
            .apply()
    }

    /**
     * Stores the current [SdkMode] of the SDK.
     */
    fun setSdkMode(sdkMode:SdkMode) {
        sharedPreferences.edit()
                .putString(KEY_SDK_MODE, sdkMode.toString())
                .apply()
    }

    /**
     * Companion holding the static singleton instance.
     */
    companion object {
        /**
         * The file name and keys are persisted. Changing them leaves existing values behind under
         * the old names.
         */
        private const val SHARED_PREFS_NAME = "sdk_core_security_prefs"
        private const val KEY_AUTH_VALID = "auth_valid"
        private const val KEY_ENROLLMENT_TYPE = "enrollment_type"
        private const val KEY_SDK_MODE = "sdk_mode"

        /**
         * Volatile so a thread that skips the lock still sees a fully constructed instance.
         */
        @Volatile
        private var instance: SdkSecurityPrefs? = null

        /**
         * Returns singleton instance of [SdkSecurityPrefs].
         * @param context a context of the calling application.
         */
        fun getInstance(context: Context): SdkSecurityPrefs = instance ?: synchronized(this) {
            // The second null check stops two threads that both passed the first check from
            // creating two instances. Only the first caller's context is used.
            instance ?: SdkSecurityPrefs(
                context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
            ).also {
                instance = it
            }
        }
    }
}
