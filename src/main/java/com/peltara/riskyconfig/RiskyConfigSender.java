package com.peltara.riskyconfig;

/**
 * Starts and stops the periodic and settings-driven risky-configuration reports.
 */
public interface RiskyConfigSender {
    void start(RiskyConfigParams params);

    void stop();
}
