package com.peltara.acquisition.otto.event;

import com.peltara.acquisition.InstalledBinary;

/**
 * Posted on the event bus for a detected binary that acquisition may collect.
 */
public class FlightRiskEvent {
    public final InstalledBinary binary;

    public FlightRiskEvent(InstalledBinary binary) {
        this.binary = binary;
    }
}
