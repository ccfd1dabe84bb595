package com.peltara.safebrowsingcore.internal

import android.util.LruCache
import com.peltara.androidcommons.factory.SingletonHolderWithoutArgs
import com.peltara.androidcrypt.utils.ObfuscationUtils
import com.peltara.safebrowsingcore.UrlEncryptor

class ObfuscatedUrlEncrypter(
    private val obfuscationUtils: ObfuscationUtils
) : UrlEncryptor {

    constructor() : this(ObfuscationUtils.getInstance())

    /**
     * Holds both plaintext-to-encrypted and encrypted-to-plaintext entries, so the two directions
     * compete for the same 2500 slots.
     */
    private val cache: LruCache<String, String> = LruCache<String, String>(MAX_CACHE_SIZE)

    companion object : SingletonHolderWithoutArgs<ObfuscatedUrlEncrypter>(::ObfuscatedUrlEncrypter) {
        private const val MAX_CACHE_SIZE = 2500 // maximum number of entries in the cache
    }

    override fun encrypt(url: String): String {
        var encryptData = cache.get(url)
        if (encryptData == null) {
            encryptData = obfuscationUtils.encryptDeterministically(url)
            cache.put(url, encryptData)
        }
        return encryptData
    }

    override fun decrypt(encryptedUrl: String): String {
        var decryptData = cache.get(encryptedUrl)
        if (decryptData == null) {
            decryptData = obfuscationUtils.decryptDeterministically(encryptedUrl)
            cache.put(encryptedUrl, decryptData)
        }
        return decryptData
    }

}
