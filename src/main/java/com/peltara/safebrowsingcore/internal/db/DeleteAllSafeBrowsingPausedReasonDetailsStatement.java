package com.peltara.safebrowsingcore.internal.db;

import androidx.room.SharedSQLiteStatement;

public final class DeleteAllSafeBrowsingPausedReasonDetailsStatement extends SharedSQLiteStatement {
    public DeleteAllSafeBrowsingPausedReasonDetailsStatement(SafeBrowsingPausedReasonDetailsDatabase database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        return "DELETE FROM SafeBrowsingPausedReasonDetails";
    }
}
