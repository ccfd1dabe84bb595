package com.peltara.threatcore;

import android.content.Context;

import com.peltara.threatcore.db.ThreatDbHelper;

/**
 * Hands out the process's one threat store.
 */
public class ThreatDataStoreFactory {
    private static ThreatDataStore store;

    public final Context context;

    public ThreatDataStoreFactory(Context context) {
        this.context = context;
    }

    public IThreatDataStore getThreatDataStore() {
        synchronized (ThreatDataStoreFactory.class) {
            if (store == null) {
                store = new ThreatDataStore(new ThreatDbHelper(context));
            }
            return store;
        }
    }

    /**
     * Closes the store and deletes its database with every threat in it.
     */
    public void removeAllDataStores() {
        synchronized (ThreatDataStoreFactory.class) {
            if (store != null) {
                store.close();
                store = null;
            }
            context.deleteDatabase(ThreatDbHelper.DATABASE_NAME);
        }
    }
}
