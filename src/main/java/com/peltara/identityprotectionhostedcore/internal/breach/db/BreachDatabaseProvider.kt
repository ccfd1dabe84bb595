package com.peltara.identityprotectionhostedcore.internal.breach.db

import android.content.Context

/**
 * Keeps the given Context but declares no members.
 */
internal class BreachDatabaseProvider(private val context: Context) {
}
