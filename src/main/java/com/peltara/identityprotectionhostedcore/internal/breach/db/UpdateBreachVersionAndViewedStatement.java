/*
 * Shared compiled statement that sets a row's version and viewed flag. Callers bind version at 1,
 * viewed at 2 and guid at 3, and an unknown guid changes nothing.
 */
package com.peltara.identityprotectionhostedcore.internal.breach.db;

import androidx.room.SharedSQLiteStatement;

public final class UpdateBreachVersionAndViewedStatement extends SharedSQLiteStatement {
    public UpdateBreachVersionAndViewedStatement(BreachDatabase database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        return "UPDATE BreachGuidDetails SET breach_version = ?, is_viewed = ? WHERE breach_guid=?";
    }
}
