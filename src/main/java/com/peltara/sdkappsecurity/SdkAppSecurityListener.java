package com.peltara.sdkappsecurity;

/**
 * Told of malicious apps and files the app-security module detects, and of their removal.
 */
public interface SdkAppSecurityListener {
    void onMaliciousAppDetected(SdkAppSecurityStatus.App app);

    void onMaliciousAppRemoved(SdkAppSecurityStatus.App app);

    void onMaliciousFileDetected(SdkAppSecurityStatus.File file);

    void onMaliciousFileRemoved(SdkAppSecurityStatus.File file);
}
