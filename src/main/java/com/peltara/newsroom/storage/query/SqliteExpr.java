package com.peltara.newsroom.storage.query;

import java.util.Collection;

/**
 * A WHERE clause with its arguments.
 */
public interface SqliteExpr<T> {
    String getSelection();

    Collection<String> getSelectionArgs();
}
