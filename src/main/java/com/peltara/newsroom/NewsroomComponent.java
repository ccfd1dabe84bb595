package com.peltara.newsroom;

/**
 * Handlers the newsroom and the databases it follows call on storage trouble.
 */
public interface NewsroomComponent {
    DowngradeHandler databaseDowngradeHandler();

    UnwriteableHandler databaseUnwriteableHandler();

    interface DowngradeHandler {
        void onDowngrade(String database, int oldVersion, int newVersion);
    }

    interface UnwriteableHandler {
        void onUnwriteable(Exception e);
    }
}
