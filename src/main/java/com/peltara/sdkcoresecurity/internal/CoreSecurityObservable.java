package com.peltara.sdkcoresecurity.internal;

import java.util.Observable;

/**
 * Tells the SDK modules about core events.
 */
public class CoreSecurityObservable extends Observable {
    public enum NotificationType {
        coreInitSuccess, policyReady, configUpdated, deviceDisassociated
    }

    public void notifyDeviceDisassociated() {
        setChanged();
        notifyObservers(NotificationType.deviceDisassociated);
    }
}
