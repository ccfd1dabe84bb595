package com.peltara.threatcore.db;

import android.database.sqlite.SQLiteException;

import com.peltara.shaded.slf4j.Logger;

public final class DbErrorLogger {

    /**
     * Logs the message followed by the exception
     *
     * @param errorMsg an arbitrary message describing where and why the error occurred
     * @param e the exception thrown
     */
    public static void logError(String errorMsg, SQLiteException e, Logger logger) {
        // The message and exception are joined with no separator, so errorMsg should end with its
        // own. Only the exception's toString is logged, not its stack trace.
        logger.error(new StringBuilder(errorMsg).append(e).toString());
    }
}
