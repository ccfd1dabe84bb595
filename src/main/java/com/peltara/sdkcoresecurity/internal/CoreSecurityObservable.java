package com.peltara.sdkcoresecurity.internal;

import java.util.Observable;

/**
 * Tells the SDK's modules about core events; observers get the NotificationType as argument.
 */
public class CoreSecurityObservable extends Observable {
    public enum NotificationType {
        coreInitSuccess, policyReady, configUpdated, deviceDisassociated
    }

    public void notify(NotificationType type) {
        setChanged();
        notifyObservers(type);
    }

    public void notifyCoreInitSuccess() {
        notify(NotificationType.coreInitSuccess);
    }

    public void notifyPolicyReady() {
        notify(NotificationType.policyReady);
    }
}
