/*
 * Room adapter that deletes one BreachGuidDetails row by primary key: bind puts the entity's guid
 * into the single WHERE parameter and ignores the other fields.
 */
package com.peltara.identityprotectionhostedcore.internal.breach.db;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class BreachGuidDetailsDeletionAdapter extends EntityDeletionOrUpdateAdapter<BreachGuidDetails> {
    @Override
    public final void bind(SupportSQLiteStatement statement, BreachGuidDetails value) {
        // A null guid binds SQL NULL, and since = NULL is never true, nothing is deleted.
        if (value.breachGuid == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, value.breachGuid);
        }
    }

    public BreachGuidDetailsDeletionAdapter(BreachDatabase breachDatabase) {
        super(breachDatabase);
    }

    @Override
    public final String createQuery() {
        return "DELETE FROM `BreachGuidDetails` WHERE `breach_guid` = ?";
    }
}
