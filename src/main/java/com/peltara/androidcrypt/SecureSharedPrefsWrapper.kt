package com.peltara.androidcrypt

import com.peltara.androidcommons.LookoutException

/**
 * Key-value store whose values are kept encrypted.
 */
interface SecureSharedPrefsWrapper {
    @Throws(LookoutException::class)
    fun getBoolean(key: String): Boolean

    @Throws(LookoutException::class)
    fun getLong(key: String): Long

    @Throws(LookoutException::class)
    fun getInt(key: String): Int?

    @Throws(LookoutException::class)
    fun getString(key: String): String?

    @Throws(LookoutException::class)
    fun getStringSet(key: String): Set<String>?

    fun clear()
    fun contains(key: String): Boolean
    fun putBoolean(key: String, value: Boolean)
    fun putInt(key: String, value: Int)
    fun putLong(key: String, value: Long)
    fun putString(key: String, value: String)
    fun putStringSet(key: String, value: Set<String>)
    fun remove(key: String)
}
