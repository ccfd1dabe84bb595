package com.peltara.identityprotectionhostedcore.internal.breach.db

import android.content.Context

/**
 * Hands the given Context to the database builder.
 */
class BreachDatabaseProvider(val context: Context) {
}
