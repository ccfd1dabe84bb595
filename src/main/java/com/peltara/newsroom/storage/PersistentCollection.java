package com.peltara.newsroom.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peltara.androidcommons.util.IOUtils;
import com.peltara.newsroom.storage.query.SqliteExpr;

import java.io.File;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import net.jcip.annotations.NotThreadSafe;

import org.apache.commons.lang3.StringUtils;

/**
 * An implementation of Collection that is backed by SqLite for persistence.
 *
 * This implementation is generic enough that it provides basic add/remove/iterate/filter operations
 * while remaining data type agnostic. It relies on an implementation of a {@link TableSerializer}
 * to take care of the conversion between the intended data type and the persistence layer,
 * including cursor deserialization.
 *
 * The table is created on construction if it does not already exist.
 *
 * NOTE: Although it is contrary to the definition of a Collection and the Contract for common tasks
 *   such as "add", no checks are ever performed for a pre-existing identical element. This is deemed
 *   to be the responsibility of the caller of any operation that inserts data in the Database.
 *
 * @param <T> The data type represented in this collection.
 */
@NotThreadSafe
public class PersistentCollection<T> extends AbstractCollection<T> {
    public final SQLiteDatabase database;
    public final TableSerializer<T> serializer;
    public final String whereClause;

    /**
     * Opens the file, creating it if needed. The collection keeps the handle.
     */
    public PersistentCollection(File file, TableSerializer<T> tableSerializer) {
        this(SQLiteDatabase.openOrCreateDatabase(file, null), tableSerializer);
    }

    public PersistentCollection(SQLiteDatabase database, TableSerializer<T> tableSerializer) {
        this.database = database;
        this.serializer = tableSerializer;
        // Built once from the serializer's columns, so the serializer must be assigned first.
        this.whereClause = buildWhereClause();

        // Create table if not already existing
        database.execSQL(tableSerializer.getCreateIfNotExistsTable());
    }

    /**
     * Joins one "column = ?" per column. For example, columns {"uri", "profile"} give "uri = ?AND
     * profile = ?". Placeholder order is getColumns() order.
     */
    public final String buildWhereClause() {
        String[] columns = serializer.getColumns();
        String[] clauses = new String[columns.length];
        for(int i = 0; i < columns.length; i++) {
            clauses[i] = columns[i] + " = ?";
        }
        return StringUtils.join(clauses, "AND ");
    }

    @Override
    public boolean add(T t) {
        if (null == t) {
            throw new NullPointerException("The table cannot contain null objects");
        }

        // SQLiteDatabase.insert returns -1 on failure, so add reports false instead of throwing.
        // No duplicate check is made.
        long id = database.insert(
                serializer.getTableName(),
                serializer.getNullableColumn(),
                serializer.serialize(t)
        );

        // Conform to collections framework
        return id != -1;
    }

    @Override
    public boolean contains(Object object) {
        if (null == object) {
            throw new NullPointerException("The table cannot contain null objects");
        }

        boolean contains = false;

        Cursor cursor = null;
        try {
            @SuppressWarnings({"unchecked", "ConstantConditions"})
            ContentValues values = serializer.serialize((T) object);

            String[] columns = serializer.getColumns();
            // serialize must return exactly one value per column. Otherwise the arguments do not
            // line up with the placeholders in whereClause.
            String[] selectionArgs = new String[values.size()];

            // Ensure they're added in the correct order (ContentValues offers undefined order)
            int index = 0;
            // Uses the same column order that built whereClause.
            for(String column : columns) {
                selectionArgs[index++] = values.getAsString(column);
            }

            cursor = database.query(
                    serializer.getTableName(),
                    serializer.getColumns(),
                    whereClause,
                    selectionArgs,
                    null,
                    null,
                    null
            );

            contains = cursor.getCount() > 0;

        } catch (ClassCastException e) {
            return contains;
        } finally {
            IOUtils.closeQuietly(cursor);
        }

        return contains;
    }

    @Override
    public void clear() {
        // Deletes every row but keeps the table.
        database.delete(serializer.getTableName(), null, null);
    }

    @Override
    public boolean remove(Object object) {
        if (null == object) {
            throw new NullPointerException("The table cannot contain null objects");
        }

        boolean deleted = false;
        try {
            @SuppressWarnings({"unchecked", "ConstantConditions"})
            ContentValues values = serializer.serialize((T) object);

            String[] columns = serializer.getColumns();
            String[] whereArgs = new String[values.size()];

            int index = 0;
            for(String column : columns) {
                whereArgs[index++] = values.getAsString(column);
            }

            // Deletes every row that matches, so identical duplicates are removed together.
            // Returns true if at least one row went.
            int rows = database.delete(serializer.getTableName(), whereClause, whereArgs);
            deleted = (rows > 0);

        } catch (ClassCastException e) {
            // Not an element of this collection
        }

        return deleted;
    }

    /**
     * Returns a filtered subset of entries.
     *
     * @deprecated The selection coming from a {@link SqliteExpr} is passed to the query without
     *    validation. USE AT YOUR OWN RISK.
     *
     * @param query a query expression
     * @return Iterator containing all the elements in the result set for the provided query
     */
    @Deprecated
    public Iterator<T> filter(SqliteExpr<?> query){
        // The cursor is owned by the returned iterator and closed only when iteration runs to the
        // end.
        Collection<String> selectionArgs = query.getSelectionArgs();
        Cursor cursor = database.query(
                serializer.getTableName(),
                serializer.getColumns(),
                query.getSelection(),
                selectionArgs.toArray(new String[selectionArgs.size()]),
                null,
                null,
                null
        );

        return new CursorIterator(cursor);
    }

    @Override
    public int size() {
        Cursor cursor = null;
        try {
            // Runs COUNT(*) on every call; nothing is cached.
            cursor = database.query(
                    serializer.getTableName(),
                    new String[]{"COUNT(*)"},
                    null,
                    null,
                    null,
                    null,
                    null
            );

            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            IOUtils.closeQuietly(cursor);
        }
    }

    @Override
    public Iterator<T> iterator() {
        return new CursorIterator();
    }

    /**
     * Each iterator holds its own open cursor until hasNext or next runs past the last row.
     */
    public final class CursorIterator implements Iterator<T> {
        public final Cursor cursor;
        public T lastReturned;
        public T current;

        public CursorIterator() {
            this.cursor = PersistentCollection.this.database.query( // Everything
                    PersistentCollection.this.serializer.getTableName(),
                    PersistentCollection.this.serializer.getColumns(),
                    null,
                    null,
                    null,
                    null,
                    null
            );
        }

        public CursorIterator(Cursor cursor) {
            this.cursor = cursor;
        }

        @Override
        public boolean hasNext() {
            // On an empty result isAfterLast is already true, so the first hasNext closes the
            // cursor and returns false.
            if (this.cursor.isLast() || this.cursor.isAfterLast()) {
                // Close eagerly, since the caller might never call hasNext again after the last element
                this.cursor.close();
            }
            return !this.cursor.isClosed();
        }

        @Override
        public T next() {
            // Advance first, then check. A call after the last row closes the cursor and throws.
            this.cursor.moveToNext();
            if (this.cursor.isAfterLast()) {
                this.cursor.close();
                throw new NoSuchElementException("Cursor moved passed last entry in table " + PersistentCollection.this.serializer.getTableName());
            }

            this.current = PersistentCollection.this.serializer.deserialize(this.cursor);
            return this.current;
        }

        @Override
        public void remove() {
            // remove() before the first next() is rejected.
            if (cursor.isBeforeFirst()) {
                throw new IllegalStateException();
            }
            // A second remove() for the same element is rejected; this relies on T.equals.
            if (this.lastReturned != null && this.lastReturned.equals(this.current)) {
                throw new IllegalStateException();
            }

            this.lastReturned = this.current;
            // Deletes by value through the collection, so every row that serializes the same way
            // goes too.
            PersistentCollection.this.remove(this.lastReturned);
        }
    }
}
