package com.peltara.safebrowsingcore.internal.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/** Room database of the safe browsing paused reasons (version 2 added the pause durations). */
@Database(entities = {SafeBrowsingPausedReasonDetails.class}, version = 2)
public abstract class SafeBrowsingPausedReasonDetailsDatabase extends RoomDatabase {
    public abstract SafeBrowsingPausedReasonDetailsDao safeBrowsingPausedReasonDetailsDao();
}
