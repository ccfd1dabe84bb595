/*
 * Stores root detection data in a named shared-preferences file. It keeps a set of strings under
 * one key and the last boot id under another. Each write is queued with apply(), so it does not
 * block the caller.
 */
package com.peltara.rootdetectioncore.internal.db

import android.content.Context
import com.peltara.androidcommons.util.SharedPrefsSource

class RootDetectionPrefs(context: Context) {
    private val SHARED_PREFS_NAME = "RootDetection_perfs_v2"
    private val KEY_PROPS_SET = "keyPropsSet"

    val prefs = SharedPrefsSource(context, SHARED_PREFS_NAME)

    /**
     * Returns null when no set has been stored yet, because null is the default passed to
     * getStringSet.
     */
    fun getKeyPropsSet(): Set<String>? {
        return prefs.getSharedPrefs().getStringSet(KEY_PROPS_SET, null)
    }

    fun setKeyPropsSet(keyPropSet: HashSet<String>) {
        prefs.getSharedPrefsEditor().putStringSet(KEY_PROPS_SET, keyPropSet).apply()
    }

    fun setLastBootId(bootId: String) {
        prefs.getSharedPrefsEditor().putString("lastBootId", bootId).apply()
    }
}
