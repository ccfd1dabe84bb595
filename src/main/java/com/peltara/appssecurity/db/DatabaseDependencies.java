package com.peltara.appssecurity.db;

import com.peltara.androidcommons.util.UuidUtils;

/**
 * What SecurityDB's schema migrations need beside the database.
 */
public class DatabaseDependencies {
    public final UuidUtils uuidGenerator = new UuidUtils();
}
