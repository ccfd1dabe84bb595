/*
 * Wipes the newsroom data by deleting the database file and then clearing the preferences.
 */
package com.peltara.newsroom

import android.content.Context
import com.peltara.androidcommons.util.DbUtils
import com.peltara.newsroom.storage.NewsroomDbHelper
import com.peltara.newsroom.storage.NewsroomPrefs

/**
 * Purges the newsroom store and preferences.
 */
public class NewsroomCleaner(val context:Context) {

	public fun clean() {
		val dbHelper = NewsroomDbHelper(context)
		val prefs = NewsroomPrefs(context)
		// Closes the newly created helper before its database file is deleted.
		dbHelper.close()
		DbUtils.deleteDb(context, "newsroom.db")
		prefs.clear()
	}
}
