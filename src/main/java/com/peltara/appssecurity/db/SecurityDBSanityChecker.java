package com.peltara.appssecurity.db;

import com.peltara.appssecurity.security.ResourceData;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

/**
 * Before a full scan: an active threat whose scanned-resource record is gone is resolved, so the
 * two tables agree again.
 */
public class SecurityDBSanityChecker {
    public static final Logger logger = LoggerFactory.getLogger(SecurityDBSanityChecker.class);

    public void runDBSanityCheck() {
        SecurityDB db = SecurityDB.getInstance();
        for (ResourceData active : db.getAllActiveThreats()) {
            if (db.getResourceDataByURI(active.getUri()) == null) {
                logger.warn("Active threat without a scanned resource; resolving it");
                db.moveActiveThreatToResolved(active);
            }
        }
    }
}
