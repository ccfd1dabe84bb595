/*
 * Sends every preference read, write, remove and clear to one of two stores, chosen on each call
 * by useEncryptedPrefs: the encrypted SharedPreferences on API 23 and above, the legacy
 * SecureSharedPreferences below. Data written through one store is not visible through the other.
 * On the legacy path booleans, ints and longs are written as text, so each getter has to read them
 * back in the form its putter wrote.
 */
package com.peltara.androidcrypt.secureprefs

import android.content.SharedPreferences
import android.os.Build

import com.peltara.androidcommons.LookoutException
import com.peltara.androidcommons.wrappers.BuildWrapper
import com.peltara.androidcrypt.SecureSharedPrefsWrapper

class VersionAwareSharedPrefs(
        private val legacyPrefs: SecureSharedPreferences,
        private val encryptedPrefs: SharedPreferences,
        private val buildWrapper: BuildWrapper
) : SecureSharedPrefsWrapper {

    @Throws(LookoutException::class)
    override fun getBoolean(key: String): Boolean {
        // A missing key reads as false in either store.
        return if (useEncryptedPrefs()) {
            encryptedPrefs.getBoolean(key, false)
        } else {
            legacyPrefs.getBoolean(key, false)
        }
    }

    @Throws(LookoutException::class)
    override fun getLong(key: String): Long {
        // A missing key reads as 0; the legacy getLong can return null, which is also turned into
        // 0.
        return if (useEncryptedPrefs()) {
            encryptedPrefs.getLong(key, 0)
        } else {
            legacyPrefs.getLong(key, 0L) ?: 0L
        }
    }

    // EncryptedSharedPreferences is only used from API 23 on
    fun useEncryptedPrefs() = buildWrapper.sdkInt >= Build.VERSION_CODES.M

    override fun clear() {
        if (useEncryptedPrefs()) {
            // Only the active store is emptied; the other keeps its entries.
            encryptedPrefs.edit().clear().apply()
        } else {
            legacyPrefs.clear()
        }
    }

    override fun contains(key: String): Boolean {
        return if (useEncryptedPrefs()) {
            encryptedPrefs.contains(key)
        } else {
            legacyPrefs.contains(key)
        }
    }

    @Throws(LookoutException::class)
    override fun getInt(key: String): Int? {
        // The encrypted path returns 0 for a missing key, never null; the legacy path parses the
        // decimal text putInt wrote, giving null when the key is absent and NumberFormatException
        // for non-numeric text.
        return if (useEncryptedPrefs()) {
            encryptedPrefs.getInt(key, 0)
        } else {
            legacyPrefs.getString(key)?.toInt()
        }
    }

    @Throws(LookoutException::class)
    override fun getString(key: String): String? {
        return if (useEncryptedPrefs()) {
            encryptedPrefs.getString(key, null)
        } else {
            legacyPrefs.getString(key)
        }
    }

    @Throws(LookoutException::class)
    override fun getStringSet(key: String): Set<String>? {
        return if (useEncryptedPrefs()) {
            encryptedPrefs.getStringSet(key, null)
        } else {
            legacyPrefs.getStringSet(key)
        }
    }

    override fun putBoolean(key: String, value: Boolean) {
        if (useEncryptedPrefs()) {
            // apply() updates memory at once and writes to disk in the background, so a following
            // get sees the new value.
            encryptedPrefs.edit().putBoolean(key, value).apply()
        } else {
            legacyPrefs.putString(key, value.toString())
        }
    }

    override fun putInt(key: String, value: Int) {
        if (useEncryptedPrefs()) {
            encryptedPrefs.edit().putInt(key, value).apply()
        } else {
            // Stored as decimal text, e.g. 42 becomes "42", which getInt parses back with toInt.
            legacyPrefs.putString(key, value.toString())
        }
    }

    /**
     * On the legacy path the value is written in base 16, e.g. 255 as "ff" and -255 as "-ff".
     */
    override fun putLong(key: String, value: Long) {
        if (useEncryptedPrefs()) {
            encryptedPrefs.edit().putLong(key, value).apply()
        } else {
            // The legacy store reads longs back as hexadecimal text.
            legacyPrefs.putString(key, value.toString(16))
        }
    }

    override fun putString(key: String, value: String) {
        if (useEncryptedPrefs()) {
            encryptedPrefs.edit().putString(key, value).apply()
        } else {
            legacyPrefs.putString(key, value)
        }
    }

    override fun putStringSet(key: String, value: Set<String>) {
        if (useEncryptedPrefs()) {
            encryptedPrefs.edit().putStringSet(key, value).apply()
        } else {
            legacyPrefs.putStringSet(key, value)
        }
    }

    override fun remove(key: String) {
        if (useEncryptedPrefs()) {
            encryptedPrefs.edit().remove(key).apply()
        } else {
            legacyPrefs.remove(key)
        }
    }
}
