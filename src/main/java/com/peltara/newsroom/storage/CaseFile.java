/*
 * Represents one row of the case_files table (auto-increment id, uri text, profile blob) and holds
 * the SQL that creates it. insert writes a row, and findByUriPrefix and findByScheme read rows
 * back through queryByUriPattern, building one CaseFile per row through the Cursor constructor.
 * Profile byte arrays are copied on the way in.
 */
package com.peltara.newsroom.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peltara.androidcommons.util.IOUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * This is the representation of a Newsroom database table entry. A CaseFile stores information
 * about a particular subject of investigation in Newsroom.
 */
public final class CaseFile {
    public static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * With the unique index from CREATE_INDEX_SQL, at most one row can exist per uri.
     */
    public static final String CREATE_TABLE_SQL = String.format("CREATE TABLE %s ( %s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s BLOB )",
        "case_files", "id", "uri", "profile");
    public static final String CREATE_INDEX_SQL = String
      .format("CREATE UNIQUE INDEX case_file_uri_idx ON case_files(%s)", "uri");
    /**
     * Column order used in every query; the Cursor constructor looks columns up by name, so it
     * needs all three present.
     */
    public static final String[] COLUMNS = new String[]{"id", "uri", "profile"};

    public final Long id;
    public final String uri;
    public final byte[] profile;

    public CaseFile(Long id, String uri, byte[] profile) {
        this.id = id;
        this.uri = uri;
        // Cloned so later changes to the caller's array do not alter this instance.
        this.profile = profile == null ? null : profile.clone();
    }

    public CaseFile(Cursor cursor) {
        this(
          cursor.getLong(cursor.getColumnIndex("id")),
          cursor.getString(cursor.getColumnIndex("uri")),
          cursor.getBlob(cursor.getColumnIndex("profile"))
        );
    }

    /**
     * id is omitted so SQLite assigns it. On a uri clash, CONFLICT_REPLACE deletes the old row and
     * inserts a new one, which therefore gets a new id.
     */
    public static void insert(SQLiteDatabase database, CaseFile caseFile) {
        ContentValues cv = new ContentValues();
        cv.put("uri", caseFile.uri);
        cv.put("profile", caseFile.profile == null ? null : caseFile.profile.clone());

        database.insertWithOnConflict("case_files", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Appends a % wildcard, so "app:" matches "app:x". Any % or _ already in the prefix also act
     * as LIKE wildcards, and SQLite's LIKE ignores ASCII case by default.
     */
    public static ArrayList<CaseFile> findByUriPrefix(SQLiteDatabase database, String uriPrefix) {
        Cursor cursor = null;

        try {
            cursor = queryByUriPattern(database, uriPrefix + "%");
            ArrayList<CaseFile> caseFiles = new ArrayList<>(cursor.getCount());

            // On an empty result, moveToFirst fails and isAfterLast is true, so the loop is
            // skipped and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                caseFiles.add(new CaseFile(cursor));
                cursor.moveToNext();
            }

            return caseFiles;
        } finally {
            // Runs whether the loop finishes or throws.
            IOUtils.closeQuietly(cursor);
        }
    }

    /**
     * Matches on scheme plus colon, so "pkg" finds "pkg:com.x" but not "pkgs:y".
     */
    public static ArrayList<CaseFile> findByScheme(SQLiteDatabase database, String scheme) {
        Cursor cursor = null;

        try {
            cursor = queryByUriPattern(database, scheme + ":%");
            ArrayList<CaseFile> caseFiles = new ArrayList<>(cursor.getCount());

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                caseFiles.add(new CaseFile(cursor));
                cursor.moveToNext();
            }

            return caseFiles;
        } finally {
            IOUtils.closeQuietly(cursor);
        }
    }

    public static Cursor queryByUriPattern(SQLiteDatabase database, String uriPattern) {
        return database.query(
            "case_files",
            COLUMNS,
            String.format("%s LIKE ?", "uri"),
            new String[]{uriPattern},
            null,
            null,
            null
        );
    }

    /**
     * Requires the exact CaseFile class. EqualsBuilder compares the profile arrays element by
     * element, so two instances with equal bytes are equal.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (obj.getClass() != CaseFile.class) {
            return false;
        }
        CaseFile rhs = (CaseFile) obj;
        return new EqualsBuilder()
            .append(this.id, rhs.id)
            .append(this.uri, rhs.uri)
            .append(this.profile, rhs.profile)
            .isEquals();
    }

    @Override
    public final int hashCode() {
        // Hashes the profile by content, consistent with equals.
        return new HashCodeBuilder()
            .append(id)
            .append(uri)
            .append(profile)
            .toHashCode();
    }

    @Override
    public final String toString() {
        // The profile bytes are decoded as UTF-8 for display.
        return "CaseFile{" +
          "mId=" + id +
          ", mUri='" + uri + '\'' +
          ", mInvestigation=" + (profile == null ? null : new String(profile, UTF8)) +
          '}';
    }


}
