/*
 * Base class that turns the rows of an Android Cursor into objects of type T. A subclass
 * implements readRow to build one object from the current row, and readAll moves over every row,
 * calling readRow at each. Column lookups go through getColumnIndex, which caches each name's
 * index in columnIndexes. The caller owns the cursor and is expected to close it; finalize closes
 * it if it was left open.
 */
package com.peltara.appssecurity.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.commonplatform.Components;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class CursorRowReader<T>
{
    public static final Logger logger = LoggerFactory.getLogger(CursorRowReader.class);
    public final Cursor cursor;
    public final HashMap<String, Integer> columnIndexes = new HashMap<String, Integer>();

    public CursorRowReader(Cursor cursor)
    {
        if (null == cursor)
        {
            throw new NullPointerException("Cursor cannot be null.");
        }

        this.cursor = cursor;
    }

    abstract public T readRow();

    public final ArrayList<T> readAll()
    {
        ArrayList<T> list = new ArrayList<T>();

        try
        {
            // moveToFirst is false for an empty result, which gives an empty list. An
            // SQLiteException partway through keeps the rows read so far.
            if (cursor.moveToFirst())
            {
                do
                {
                    list.add(readRow());
                }
                while (cursor.moveToNext());
            }
        }
        catch (SQLiteException e)
        {
            logger.error("Cursor exception", e);
        }

        return list;
    }

    public final String getString(String col) {
        Integer index = getColumnIndex(col);

        // A column the cursor lacks gives null here instead of passing -1 to the cursor.
        return index==null ? null : cursor.getString(index);
    }

    public final Integer getColumnIndex(String col) {
        // The cursor's answer is cached even when it is -1, so a missing column is looked up once
        // and then reported as null on every call.
        if (!columnIndexes.containsKey(col))
            columnIndexes.put(col, cursor.getColumnIndex(col));

        if (columnIndexes.get(col) == -1) return null;

        return columnIndexes.get(col);
    }

    @Override
    public final void finalize() throws Throwable
    {
        if (cursor != null && !cursor.isClosed())
        {
            // The warning is only logged in debug builds; the cursor is closed either way.
            if (Components.from(AndroidCommonsComponent.class).buildInfo().isDebug())
            {
                logger.warn("Did not close cursor " + this);
            }
            cursor.close();
        }
        super.finalize();
    }

    @Override
    public final String toString( )
    {
        // Joins the column names, each followed by a space. This is the text the unclosed-cursor
        // warning prints.
        String [] colNames = cursor.getColumnNames();
        String out = "";

        for( String col : colNames )
        {
            out += col + " ";
        }

        return out;
    }
}
