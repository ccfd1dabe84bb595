/*
 * Creates and versions the newsroom.db schema at version 1. Creation runs CaseFile's table
 * statement and then its index statement, in that order because the index refers to the table.
 * Upgrades do nothing, and downgrades are passed to the component's downgrade handler under the
 * label "NewsroomDB".
 */
package com.peltara.newsroom.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.peltara.commonplatform.Components;
import com.peltara.newsroom.NewsroomComponent;

/**
 * Helper class for managing the Newsroom Database schema and versions.
 */
public final class NewsroomDbHelper extends SQLiteOpenHelper {
    private static final String NAME = "newsroom.db";
    private static final int VERSION = 1;

    public NewsroomDbHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CaseFile.CREATE_TABLE_SQL);
        sqLiteDatabase.execSQL(CaseFile.CREATE_INDEX_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Do nothing
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Delegate downgrades to the component's handler
        Components.from(NewsroomComponent.class).databaseDowngradeHandler().onDowngrade("NewsroomDB", oldVersion, newVersion);
    }
}
