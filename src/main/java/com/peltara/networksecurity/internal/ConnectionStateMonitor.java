package com.peltara.networksecurity.internal;

import android.content.Intent;

import com.peltara.bluffdale.enums.ProbingTrigger;
import com.peltara.networksecurity.network.NetworkIdentity;
import com.peltara.networksecurity.network.NetworkStateListener;

/**
 * Turns network state changes into work: an evaluating Wi-Fi gets a captive-portal check, one
 * behind a portal the periodic check, an active network a probe, a disconnected one a disconnect
 * event.
 */
public final class ConnectionStateMonitor implements NetworkStateListener {
    public final NetworkChangeHandler handler;

    public ConnectionStateMonitor(NetworkChangeHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onNetworkStateChanged(int networkType, NetworkState state, NetworkIdentity identity,
            NetworkStateChangeReason reason) {
        NetworkSecurityModule module = handler.module;
        ServiceDispatcher dispatcher = module.serviceLauncher;
        if (dispatcher == null || !module.isRunning()) {
            return;
        }
        switch (state) {
            case EVALUATING:
                dispatcher.enqueue("com.peltara.networksecurity.captive_portal_detection");
                break;
            case CAPTIVE_PORTAL:
                new CaptivePortalNetworkListener(module.captivePortalScheduler).onNetworkStateChanged(identity, reason);
                break;
            case ACTIVE:
                dispatcher.requestProbing(ProbingTrigger.NETWORK_CHANGED);
                break;
            case DISCONNECTED:
                Intent intent = dispatcher.intentFactory.createServiceIntent(NetworkSecurityService.class,
                        "com.peltara.networksecurity.publish_disconnect");
                intent.putExtra("NETWORK_IDENTITY", identity);
                dispatcher.workEnqueuer.enqueueWork(NetworkSecurityService.class, intent);
                break;
            default:
                break;
        }
    }
}
