package com.peltara.networksecurity.utils;

import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

/**
 * Holder of the digest logger.
 */
public final class DigestHelper {
    public static final Logger log = LoggerFactory.getLogger(DigestHelper.class);
}
