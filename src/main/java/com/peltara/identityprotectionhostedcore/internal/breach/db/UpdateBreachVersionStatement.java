/*
 * Shared compiled statement that sets one row's version. Callers bind version at index 1 and guid
 * at 2, and a guid with no row changes nothing.
 */
package com.peltara.identityprotectionhostedcore.internal.breach.db;

import androidx.room.SharedSQLiteStatement;

public final class UpdateBreachVersionStatement extends SharedSQLiteStatement {
    public UpdateBreachVersionStatement(BreachDatabase database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        return "UPDATE BreachGuidDetails SET breach_version = ? WHERE breach_guid=?";
    }
}
