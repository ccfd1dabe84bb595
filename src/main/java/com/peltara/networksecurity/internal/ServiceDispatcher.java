package com.peltara.networksecurity.internal;

import android.content.Intent;

import androidx.core.app.LookoutJobIntentServiceEnqueuer;

import com.peltara.androidcommons.intent.IntentFactory;
import com.peltara.bluffdale.enums.ProbingTrigger;

/**
 * Hands work to NetworkSecurityService and remembers the trigger of the latest probing request.
 */
public final class ServiceDispatcher {
    public final IntentFactory intentFactory;
    public final LookoutJobIntentServiceEnqueuer workEnqueuer;
    public final NetworkSecurityModule module;
    private volatile ProbingTrigger currentTrigger = ProbingTrigger.PROBING_TRIGGER_UNKNOWN;
    private volatile boolean shutdown;

    public ServiceDispatcher(IntentFactory intentFactory, LookoutJobIntentServiceEnqueuer workEnqueuer,
            NetworkSecurityModule module) {
        this.intentFactory = intentFactory;
        this.workEnqueuer = workEnqueuer;
        this.module = module;
    }

    public void requestProbing(ProbingTrigger trigger) {
        if (module.isRunning()) {
            probingServiceLaunch(trigger);
        }
    }

    public void probingServiceLaunch(ProbingTrigger trigger) {
        shutdown = false;
        currentTrigger = trigger;
        Intent intent = intentFactory.createServiceIntent(NetworkSecurityService.class,
                "com.peltara.networksecurity.probing");
        intent.putExtra("PROBING_TRIGGER", trigger);
        workEnqueuer.enqueueWork(NetworkSecurityService.class, intent);
    }

    public void enqueue(String action) {
        if (!shutdown) {
            workEnqueuer.enqueueWork(NetworkSecurityService.class,
                    intentFactory.createServiceIntent(NetworkSecurityService.class, action));
        }
    }

    public ProbingTrigger getCurrentTrigger() {
        return currentTrigger;
    }

    public void shutdown() {
        shutdown = true;
    }
}
