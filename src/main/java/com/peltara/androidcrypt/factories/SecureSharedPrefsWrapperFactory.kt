package com.peltara.androidcrypt.factories

import android.content.Context

import com.peltara.androidcommons.wrappers.BuildWrapper
import com.peltara.androidcrypt.SecureSharedPrefsWrapper
import com.peltara.androidcrypt.secureprefs.SecureSharedPreferences
import com.peltara.androidcrypt.secureprefs.VersionAwareSharedPrefs
import com.peltara.androidcrypt.secureprefs.createSharedPreferences
import com.peltara.androidcrypt.utils.ObfuscationUtils

/**
 * Builds the encrypted store of the given name: the encrypted file from API 23, below that the
 * plain file of that name with each value encrypted.
 */
object SecureSharedPrefsWrapperFactory {
    fun getSecureSharedPrefsWrapper(
        context: Context,
        sharedPrefsFileName: String,
        buildWrapper: BuildWrapper,
    ): SecureSharedPrefsWrapper = VersionAwareSharedPrefs(
        SecureSharedPreferences(
            context.getSharedPreferences(sharedPrefsFileName, Context.MODE_PRIVATE),
            ObfuscationUtils.getInstance(),
        ),
        createSharedPreferences(context, sharedPrefsFileName, buildWrapper),
        buildWrapper,
    )
}
