/*
 * Room adapter that inserts BreachGuidDetails rows, binding guid, viewed flag, version and
 * timestamp to the four parameters in column order.
 */
package com.peltara.identityprotectionhostedcore.internal.breach.db;

import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class BreachGuidDetailsInsertionAdapter extends EntityInsertionAdapter<BreachGuidDetails> {
    @Override
    public final void bind(SupportSQLiteStatement statement, BreachGuidDetails value) {
        if (value.breachGuid == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, value.breachGuid);
        }
        // SQLite has no boolean type, so viewed is stored as 1 or 0.
        statement.bindLong(2, value.isViewed ? 1L : 0L);
        statement.bindLong(3, value.breachVersion);
        // A null timestamp binds SQL NULL; under OR IGNORE, a row that breaks the NOT NULL
        // constraint is skipped rather than failing the batch.
        if (value.breachDetailTimestamp == null) {
            statement.bindNull(4);
        } else {
            statement.bindString(4, value.breachDetailTimestamp);
        }
    }

    public BreachGuidDetailsInsertionAdapter(BreachDatabase breachDatabase) {
        super(breachDatabase);
    }

    @Override
    public final String createQuery() {
        // OR IGNORE leaves an existing row with the same guid untouched, keeping its viewed flag
        // and version.
        return "INSERT OR IGNORE INTO `BreachGuidDetails` (`breach_guid`,`is_viewed`,`breach_version`,`breach_detail_timestamp`) VALUES (?,?,?,?)";
    }
}
