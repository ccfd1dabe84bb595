package com.peltara.newsroom.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peltara.androidcommons.util.IOUtils;

import java.net.URI;
import java.util.ArrayList;

/**
 * The newsroom's case files in newsroom.db, one row per investigated URI.
 */
public class NewsroomDatabase implements INewsroomStore {
    private final NewsroomDbHelper helper;

    public NewsroomDatabase(Context context) {
        helper = new NewsroomDbHelper(context);
    }

    private SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    public ArrayList<CaseFile> findAllByScheme(String scheme) {
        return CaseFile.findByScheme(db(), scheme);
    }

    @Override
    public CaseFile findByUri(URI uri) {
        Cursor cursor = db().query("case_files", CaseFile.COLUMNS, "uri = ?", new String[] {uri.toString()},
                null, null, null);
        try {
            return cursor.moveToFirst() ? new CaseFile(cursor) : null;
        } finally {
            IOUtils.closeQuietly(cursor);
        }
    }

    @Override
    public CaseFile findByScheme(String scheme) {
        ArrayList<CaseFile> files = findAllByScheme(scheme);
        return files.isEmpty() ? null : files.get(0);
    }

    @Override
    public void save(CaseFile file) {
        CaseFile.insert(db(), file);
    }

    @Override
    public void updateProfile(URI uri, byte[] profile) {
        ContentValues values = new ContentValues();
        values.put("profile", profile);
        db().update("case_files", values, "uri = ?", new String[] {uri.toString()});
    }

    @Override
    public void remove(URI uri) {
        db().delete("case_files", "uri = ?", new String[] {uri.toString()});
    }

    @Override
    public int countByScheme(String scheme) {
        return findAllByScheme(scheme).size();
    }
}
