/*
 * Shared, reusable compiled statement that deletes BreachGuidDetails rows whose is_viewed is 0,
 * keeping rows stored with 1.
 */
package com.peltara.identityprotectionhostedcore.internal.breach.db;

import androidx.room.SharedSQLiteStatement;

public final class DeleteViewedBreachesStatement extends SharedSQLiteStatement {
    public DeleteViewedBreachesStatement(BreachDatabase database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        return "DELETE FROM BreachGuidDetails WHERE is_viewed = 0";
    }
}
