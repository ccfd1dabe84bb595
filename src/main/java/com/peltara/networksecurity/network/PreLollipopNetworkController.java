package com.peltara.networksecurity.network;

/**
 * Before Lollipop a process cannot be bound to a network: no back channel.
 */
public class PreLollipopNetworkController implements NetworkController {
    @Override
    public boolean isBackChannelling() {
        return false;
    }

    @Override
    public boolean startBackChannelling() {
        return false;
    }

    @Override
    public boolean stopBackChannelling() {
        return false;
    }

    @Override
    public void startUsingMobileNetwork() {
    }

    @Override
    public void stopUsingMobileNetwork() {
    }
}
