package com.peltara.safebrowsingcore.rtt.trigger;

/**
 * Interface for firing RTT test
 */
public interface RttTrigger {
    /**
     * Start the trigger
     */
    void start();

    /**
     * Stop the trigger
     */
    void stop();
}
