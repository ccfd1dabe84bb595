package com.peltara.appssecurity.security;

import com.peltara.scan.BasicScanContext;

/**
 * The context of one app-security scan.
 */
public class AppScanContext extends BasicScanContext {
}
