/*
 * Holds a volatile shared BreachDatabase reference, assigned elsewhere, next to an eager singleton
 * instance.
 */
package com.peltara.identityprotectionhostedcore.internal.breach.db;

    public final class BreachDatabaseHolder {
        public static volatile BreachDatabase database;
        public static final BreachDatabaseHolder instance = new BreachDatabaseHolder();
    }
