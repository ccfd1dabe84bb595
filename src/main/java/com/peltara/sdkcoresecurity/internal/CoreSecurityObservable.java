package com.peltara.sdkcoresecurity.internal;

import java.util.Observable;

/**
 * Tells the SDK's modules what happened to the core; observers get a {@link NotificationType}.
 */
public class CoreSecurityObservable extends Observable {

    public enum NotificationType {
        coreInitSuccess,
        policyReady,
        configUpdated,
        deviceDisassociated
    }

    public void notifyCoreInitSuccess() {
        notify(NotificationType.coreInitSuccess);
    }

    public void notifyPolicyReady() {
        notify(NotificationType.policyReady);
    }

    public void notifyConfigUpdated() {
        notify(NotificationType.configUpdated);
    }

    public void notifyDeviceDisassociated() {
        notify(NotificationType.deviceDisassociated);
    }

    private void notify(NotificationType type) {
        setChanged();
        notifyObservers(type);
    }
}
