/*
 * Shared, reusable compiled statement that deletes every BreachGuidDetails row; it takes no
 * parameters.
 */
package com.peltara.identityprotectionhostedcore.internal.breach.db;

import androidx.room.SharedSQLiteStatement;

public final class DeleteAllBreachesStatement extends SharedSQLiteStatement {
    public DeleteAllBreachesStatement(BreachDatabase database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        return "DELETE FROM BreachGuidDetails";
    }
}
