/*
 * Stores enrollment state in Android SharedPreferences. The master token and activation code go in
 * a SecureSharedPreferences wrapper built over the same preferences object, and other values are
 * kept as plain strings. The master token is read through getSecuredString, which moves any value
 * still held as plain text into the secure store. It is then cached in a static field shared by
 * all instances under MASTER_TOKEN_LOCK. clearAll resets the preferences and that cache, and
 * isEnrolled depends only on whether a master token can be found.
 */
package com.peltara.enrollment.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.peltara.androidcommons.LookoutException;
import com.peltara.androidcrypt.utils.ObfuscationUtils;
import com.peltara.commonclient.utils.SecureSharedPreferences;
import com.peltara.enrollment.EnrollmentConfig;
import com.peltara.enrollment.EnrollmentDatastore;
import com.peltara.javacommons.util.HashUtils;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.lang3.StringUtils;

public final class EnrollmentDatastoreImpl implements EnrollmentDatastore {

    public static final String MASTER_TOKEN_KEY = "secured_master_token";
    public static final String DEVICE_GUID_KEY = "device_guid_key";
    public static final String ACTIVATION_CODE_KEY = "activation_code";
    public static final String ENTERPRISE_GUID_KEY = "enterprise_guid";
    public static final String ENROLLMENT_TYPE_KEY = "enrollment_type_key";
    public static final String PERSONAL_PROFILE_ACTIVATION_CODE =
        "personal_profile_activation_code";

    /**
     * Process-wide cache shared by every instance; getMasterToken and clearAll read and write it
     * only while holding MASTER_TOKEN_LOCK.
     */
    @GuardedBy("MASTER_TOKEN_LOCK")
    public static String masterToken = null;
    public final static Object MASTER_TOKEN_LOCK = new Object();
    public final Logger logger = LoggerFactory.getLogger(EnrollmentDatastore.class);
    public final SharedPreferences preferences;
    public final SecureSharedPreferences securePreferences;

    public EnrollmentDatastoreImpl(Context context) {
        // Every instance built from a Context uses the same private preference file,
        // enrollment_shared_prefs, so they all see the same stored values.
        this(context.getSharedPreferences("enrollment_shared_prefs", Context.MODE_PRIVATE));
    }

    public EnrollmentDatastoreImpl(SharedPreferences sharedPreferences) {
        // The secure store is built over the same SharedPreferences object that plain reads and
        // writes use.
        this(sharedPreferences, new SecureSharedPreferences(sharedPreferences,
                new ObfuscationUtils()));
    }

    public EnrollmentDatastoreImpl(SharedPreferences sharedPreferences,
            SecureSharedPreferences securePreferences) {
        this.preferences = sharedPreferences;
        this.securePreferences = securePreferences;
    }

    /**
     * Reads the secure store first, and a read failure is only logged, then handled as if the key
     * were absent. For example, if the secure store has no entry and the plain store holds "abc",
     * the call writes "abc" into the secure store and returns "abc". On the next call the secure
     * read succeeds and the plain copy is removed. An empty plain string is returned but not
     * copied, and null means neither store has the key.
     */
    public String getSecuredString(String key) {
        // Try to read the data from encrypted SharedPreference.
        String decryptedStr = null;
        try {
            decryptedStr = securePreferences.getString(key);
        } catch (LookoutException e) {
            logger.warn("Unable to retrieve secured pref for key: " + key, e.getMessage());
        }

        if (decryptedStr != null) {
            // Delete clear data saved in plain SharedPreference.
            preferences.edit().remove(key).apply();
            return decryptedStr;
        }

        // Migrate a value still kept in plain SharedPreference into the encrypted one.
        final String encryptedStr = preferences.getString(key, null);
        if (StringUtils.isNotEmpty(encryptedStr)) {
            securePreferences.secureValue(key, encryptedStr);
        }
        return encryptedStr;
    }

    /**
     * A null value is ignored rather than removing the key, so the previous value stays in place.
     */
    public void putPlainString(String key, String value) {
        if (value != null) {
            preferences.edit().putString(key, value).apply();
        }
    }

    public String getPlainString(String key) {
        return preferences.getString(key, null);
    }

    /**
     * Holds the lock across both removals and the cache reset, so getMasterToken cannot run in
     * between and refill the cache while the token is only partly cleared.
     */
    public void clearAll() {
        synchronized (MASTER_TOKEN_LOCK) {
            preferences.edit().remove(MASTER_TOKEN_KEY).apply();
            // Clear encrypted SharedPreference
            securePreferences.remove(MASTER_TOKEN_KEY);
            // Clear local cached variable
            masterToken = null;
        }
        // Clear all data from plain SharedPreference
        preferences.edit().clear().apply();
    }

    /**
     * Reads only the secure store, with no fallback to a plain entry and no migration, unlike
     * getSecuredString; a read failure is logged and yields null.
     */
    @Override
    public String getActivationCode() {
        String activationCode = null;
        try {
            activationCode = securePreferences.getString(ACTIVATION_CODE_KEY);
        } catch (LookoutException e) {
            logger.error("Error fetching {} from shared pref:", ACTIVATION_CODE_KEY, e.getMessage());
        }
        return activationCode;
    }

    @Override
    public String getDeviceGuid() {
        return getPlainString(DEVICE_GUID_KEY);
    }

    @Override
    public String getEnterpriseGuid() {
        return getPlainString(ENTERPRISE_GUID_KEY);
    }

    @Override
    public String getMasterToken() {
        synchronized (MASTER_TOKEN_LOCK) {
            // A null result is not cached, so until a token is stored each call reads storage
            // again.
            if (masterToken == null) {
                masterToken = getSecuredString(MASTER_TOKEN_KEY);
            }
            return masterToken;
        }
    }

    @Override
    public String getPersonalProfileActivationCode() {
        return getPlainString(PERSONAL_PROFILE_ACTIVATION_CODE);
    }

    @Override
    public EnrollmentConfig.EnrollmentType getEnrollmentType() {
        String enrollmentType = getPlainString(ENROLLMENT_TYPE_KEY);
        // valueOf needs the stored text to match an EnrollmentType constant name exactly; any
        // other text throws IllegalArgumentException, while an absent key gives null.
        return (enrollmentType != null) ? EnrollmentConfig.EnrollmentType.valueOf(enrollmentType) : null;
    }

    @Override
    public boolean isEnrolled() {
        // Enrollment is judged from the master token alone, so after clearAll this returns false.
        return getMasterToken() != null;
    }

    @Override
    public String getHashedDeviceGuid() {
        String deviceGuid = getDeviceGuid();
        // A missing GUID stays null instead of being hashed.
        return deviceGuid != null ? HashUtils.SHA256OfString(deviceGuid) : null;
    }

}
