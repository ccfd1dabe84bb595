package com.peltara.networksecurity.network;

/**
 * Routes the process over the mobile network (back channel) while the Wi-Fi is suspect.
 */
public interface NetworkController {
    boolean isBackChannelling();

    boolean startBackChannelling();

    boolean stopBackChannelling();

    void startUsingMobileNetwork();

    void stopUsingMobileNetwork();
}
