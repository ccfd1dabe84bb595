package com.peltara.sdkappsecurity;

/**
 * Options of the app-security module; it has none yet, and SdkSecurity passes null.
 */
public final class SdkAppSecurityConfig {
}
