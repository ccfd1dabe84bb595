package com.peltara.acron.scheduler.internal;

import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

/**
 * Logs the acron database migration steps.
 */
public class DatabaseMigrator {
    public final Logger log = LoggerFactory.getLogger(DatabaseMigrator.class);
}
