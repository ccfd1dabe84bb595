/*
 * Builds the SharedPreferences store for a file name, choosing by the SDK level BuildWrapper
 * reports: on API 23 (M) and above an EncryptedSharedPreferences with AES256-SIV for keys and
 * AES256-GCM for values, below that the plain private-mode preferences file.
 */
package com.peltara.androidcrypt.secureprefs

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

import com.peltara.androidcommons.wrappers.BuildWrapper

fun createSharedPreferences(context: Context, sharedPrefsFileName: String, buildWrapper: BuildWrapper): SharedPreferences {
    return when {
        buildWrapper.sdkInt >= Build.VERSION_CODES.M -> {
            val keyGenParameterSpec = MasterKeys.AES256_GCM_SPEC
            // Returns the alias of the AES-256-GCM Keystore key, creating the key on first use so
            // later calls reuse it.
            val mainKeyAlias = MasterKeys.getOrCreate(keyGenParameterSpec)
            EncryptedSharedPreferences.create(
                    sharedPrefsFileName,
                    mainKeyAlias,
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }

        else -> context.getSharedPreferences(
                sharedPrefsFileName,
                Context.MODE_PRIVATE
        )
    }
}
