package com.peltara.newsroom.storage;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Abstract base class for handling table column serialization/de-serialization.
 *
 * An implementation of this class is required by {@link PersistentCollection} since
 * it receives data ready to be inserted in the database and expects a ready-to-use iterator-based
 * representation of the data, whatever that data format might be.
 *
 * A user of this class should extend this and implement the constructor with the fixed table
 * definition. The remaining methods are data manipulation synchronous interfaces. The methods
 * provided here can be overridden if so needed but the expectation is that they are adequate
 * and appropriate for most use cases.
 */
@SuppressWarnings("WeakerAccess")
abstract public class TableSerializer<T> {
    /**
     * columns and columnTypes are parallel: index i of one describes index i of the other.
     */
    public final String[] columns;
    public final ColumnType[] columnTypes;
    public final String tableName;
    public final String nullableColumn;

    public TableSerializer(String tableName, String[] columns, ColumnType[] types) {
        // No nullable column; inserts pass null for it.
        this(tableName, columns, types, null);
    }

    public TableSerializer(String tableName, String[] columns, ColumnType[] types,
      String nullableColumn) {
        this.tableName = tableName;
        // Copied so that later changes to the caller's arrays do not alter the table definition.
        this.columns = (columns == null) ? null : columns.clone();
        this.nullableColumn = nullableColumn;
        this.columnTypes = (types == null) ? null : types.clone();
    }

    /**
     * Converts the database column values into an implementation of an Object that represents
     * the underlying single entity to be stored in a table associated with this serializer.
     * This is effectively the cursor row to Object conversion.
     *
     * @param cursor The database cursor iterating the resultset of a table query
     * @return The associated POJO/POJE instance representing the cursor row
     */
    abstract public T deserialize(Cursor cursor);

    /**
     * Converts the Object type instance into Content Values compatible with SQLite queries.
     * This is effectively the POJO/POJE to database values conversion.
     *
     * @param object An instance of type T
     * @return Content values to be used in database queries
     */
    abstract public ContentValues serialize(T object);

    /**
     * Returns the name of the table associated with this serializer
     *
     * @return The table name
     */
    public String getTableName() {
        return this.tableName;
    }

    /**
     * Returns a copy of the names of the columns associated with this serializer
     *
     * @return The column names, or null if none were given.
     */
    public String[] getColumns() {
        // Returns a fresh copy on each call, so callers may modify it freely.
        return columns == null ? null : columns.clone();
    }

    /**
     * Returns the name of the nullable column associated with this serializer.
     *
     * @return The column name, possibly null.
     */
    public String getNullableColumn() {
        return this.nullableColumn;
    }

    /**
     * Provides a default statement that creates the table associated with this serializer class.
     *
     * This implementation uses @link {@link TableSerializer#columns} and the specified
     * @link {@link ColumnType}s to create the default statement.
     *
     * The desired type should be mastered in the constructor of the implementation class and the
     * associated instance of this superclass.
     *
     * Overriding this method would work well for implementations enforcing multi-column
     * primary keys or unique contraints.
     *
     * @return A CREATE TABLE IF NOT EXISTS SQLite statement.
     */
    public String getCreateIfNotExistsTable() {
        // Requires at least one column, and as many types as columns. For example, table "t",
        // columns {"a","b"} and types {TEXT, INTEGER} give "CREATE TABLE IF NOT EXISTS t ( a TEXT,
        // b INTEGER )".
        StringBuffer buffer = new StringBuffer("CREATE TABLE IF NOT EXISTS ");
        buffer.append(tableName + " ( ");

        buffer.append(columns[0]).append(' ').append(columnTypes[0]);
        for (int i=1; i<columns.length; ++i) {
            buffer.append(", ").append(columns[i]).append(' ').append(columnTypes[i]);
        }

        buffer.append(" )");
        return buffer.toString();
    }

    /**
     * The types of storage the columns in a table will serialize to.
     */
    @SuppressWarnings("unused")
    public enum ColumnType {
        /**
         * Constant names are written verbatim into SQL as column types, so renaming one changes
         * the schema text.
         */
        TEXT,
        INTEGER,
        REAL,
        BLOB
    }
}
