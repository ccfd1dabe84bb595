/*
 * Supplies two values for safe browsing: an application-name string built from the user-agent
 * config and device info, and a shortened form of the enrolled device's hashed GUID. Both are
 * computed again on each call from the injected objects, and nothing is cached, so a later change
 * in the enrollment datastore shows up on the next call.
 */
package com.peltara.sdkcoresecurity

import com.peltara.androidcommons.util.AndroidDeviceInfoUtils
import com.peltara.androidcommons.util.HashedDeviceGuidProvider
import com.peltara.enrollment.EnrollmentDatastore
import com.peltara.restclient.UserAgentConfig
import com.peltara.safebrowsingcore.SafeBrowsingApplicationNameProvider
import kotlin.math.min

internal class SdkSafeBrowsingParamsProvider(
    private val userAgentConfig: UserAgentConfig,
    private val androidDeviceInfoUtils: AndroidDeviceInfoUtils,
    private val enrollmentDatastore: EnrollmentDatastore
) : SafeBrowsingApplicationNameProvider, HashedDeviceGuidProvider {

    private companion object {
        /**
         * Positional placeholders in order: user-agent name and version, OS version after the
         * literal "Android/", then package name and version, so five arguments must be passed in
         * this order.
         */
        const val APPLICATION_NAME_FORMAT = "%1\$s/%2\$s Android/%3\$s %4\$s/%5\$s"
        const val TRUNCATE_DEVICE_GUID_BEGIN_INDEX = 0
        /**
         * Upper bound on the kept length; truncateDeviceGuid takes the smaller of this and the
         * hash length, so a shorter hash is returned whole instead of making substring throw.
         */
        const val TRUNCATE_DEVICE_GUID_END_INDEX = 12
    }

    /**
     * @return application name with the configured user-agent name/version
     * along with the OS version and package name/version as necessary contextual information.
     */
    override fun getApplicationName(): String {
        return String.format(
            APPLICATION_NAME_FORMAT,
            userAgentConfig.name,
            userAgentConfig.version,
            androidDeviceInfoUtils.osVersion,
            androidDeviceInfoUtils.packageName,
            androidDeviceInfoUtils.packageVersion
        )
    }

    /**
     * Returns an empty string when the stored hash is null or empty; otherwise returns its first
     * 12 characters, e.g. a 64-character hash gives 12 characters and a 5-character hash is
     * returned unchanged.
     */
    override fun getTruncatedHashedDeviceGuid(): String {
        val hashedGuid = enrollmentDatastore.hashedDeviceGuid
        if (hashedGuid?.isNotEmpty() == true) {
            val truncatedHashedGuid = truncateDeviceGuid(hashedGuid)
            if (truncatedHashedGuid.isNotEmpty()) {
                return truncatedHashedGuid
            }
        }
        return ""
    }

    /**
     * Truncates [hashedGuid] to at most [TRUNCATE_DEVICE_GUID_END_INDEX] characters.
     */
    private fun truncateDeviceGuid(hashedGuid: String): String = hashedGuid.substring(
            TRUNCATE_DEVICE_GUID_BEGIN_INDEX,
            min(TRUNCATE_DEVICE_GUID_END_INDEX, hashedGuid.length)
        )
}
