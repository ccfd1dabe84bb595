/*
 * Room adapter that rewrites every column of a BreachGuidDetails row, found by its guid, from a
 * BreachGuidDetailUpdate.
 */
package com.peltara.identityprotectionhostedcore.internal.breach.db;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class BreachGuidDetailsUpdateAdapter extends EntityDeletionOrUpdateAdapter<BreachGuidDetailUpdate> {
    @Override
    public final void bind(SupportSQLiteStatement statement, BreachGuidDetailUpdate value) {
        if (value.breachGuid == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, value.breachGuid);
        }
        statement.bindLong(2, value.isViewed ? 1L : 0L);
        statement.bindLong(3, value.breachVersion);
        if (value.breachDetailTimestamp == null) {
            statement.bindNull(4);
        } else {
            statement.bindString(4, value.breachDetailTimestamp);
        }
        // The guid is bound twice, as the new key value and as the WHERE key, so a row's key never
        // changes. A guid with no row updates nothing.
        if (value.breachGuid == null) {
            statement.bindNull(5);
        } else {
            statement.bindString(5, value.breachGuid);
        }
    }

    public BreachGuidDetailsUpdateAdapter(BreachDatabase breachDatabase) {
        super(breachDatabase);
    }

    @Override
    public final String createQuery() {
        // OR REPLACE removes a conflicting row instead of aborting if the SET causes a unique-key
        // clash.
        return "UPDATE OR REPLACE `BreachGuidDetails` SET `breach_guid` = ?,`is_viewed` = ?,`breach_version` = ?,`breach_detail_timestamp` = ? WHERE `breach_guid` = ?";
    }
}
