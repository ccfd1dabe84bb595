package com.peltara.acquisition.otto.event;

import com.peltara.acquisition.InstalledBinary;

/**
 * Posted on the bus when a detected app's binary should be acquired.
 */
public class FlightRiskEvent {
    public final InstalledBinary binary;

    public FlightRiskEvent(InstalledBinary binary) {
        this.binary = binary;
    }
}
