package com.peltara.appssecurity.security;

import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

/**
 * Logs what a package-changed broadcast reports.
 */
public class PackageChangedHelper {
    public static final Logger logger = LoggerFactory.getLogger(PackageChangedHelper.class);
}
