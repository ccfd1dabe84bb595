/*
 * Acts as the client side of a binding to a monitor service. When the binding completes, it wraps
 * the binder as an IMonitorServiceController and then does one of three things: tells the service
 * to disconnect and stop; hands it the monitored and excluded package lists together with a URL
 * listener component; or, with no component, asks for the proxy alone. The controller field is the
 * shared state. It is set on the first connect and cleared on disconnect or after a successful
 * stop, and it gates both repeat connects and stopMonitorService. Builder collects the options,
 * and the optional callbacks run after a start call returns or on disconnect.
 */
package com.peltara.net;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorServiceConnection implements ServiceConnection {
    private final Logger logger = LoggerFactory.getLogger(MonitorServiceConnection.class);
    /**
     * When true, a connect only stops the remote service, and the connection callback is not run.
     */
    private final boolean stopOnServiceConnected;
    private final Runnable connectionCallback;
    private final Runnable disconnectionCallback;
    private final String[] monitoredPackages;
    private final String[] excludedPackages;
    private final ComponentName urlListenerServiceComponentName;
    /**
     * Null until the first onServiceConnected, and again after a disconnect or a successful stop;
     * while it is non-null, further connect calls only log.
     */
    private IMonitorServiceController monitorController;

    /**
     * Passes null for both lists, the component and both callbacks, so a connect with the flag
     * false calls startTransparentProxyOnly with null lists and runs no callback.
     */
    public MonitorServiceConnection(boolean stopOnServiceConnected) {
        this(stopOnServiceConnected, null, null, null, null, null);
    }

    /**
     * Arrays are kept as passed, whereas the Builder setters copy them and replace null with an
     * empty array.
     */
    public MonitorServiceConnection(final boolean stopOnServiceConnected,
                                    String[] monitoredPackages,
                                    String[] excludedPackages,
                                    ComponentName urlListenerComponentName,
                                    Runnable connectionCallback,
                                    Runnable disconnectionCallback) {
        this.stopOnServiceConnected = stopOnServiceConnected;
        this.monitoredPackages = monitoredPackages;
        this.excludedPackages = excludedPackages;
        this.urlListenerServiceComponentName = urlListenerComponentName;
        this.connectionCallback = connectionCallback;
        this.disconnectionCallback = disconnectionCallback;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        logger.info("In onServiceConnected component [" + name + "].");
        // Prevents a second onServiceConnected from replacing the controller and issuing the start
        // or stop call again.
        if (monitorController == null) {
            // Assigned before the remote call, so if that call throws RemoteException the field
            // stays set and a later connect does not retry.
            monitorController = IMonitorServiceController.Stub.asInterface(service);
            try {
                if (stopOnServiceConnected) {
                    monitorController.disconnectAndStopMonitorService();
                } else {
                    if (urlListenerServiceComponentName != null) {
                        monitorController.connectUrlListener(monitoredPackages, excludedPackages,
                                urlListenerServiceComponentName);
                    } else {
                        monitorController.startTransparentProxyOnly(monitoredPackages, excludedPackages);
                    }
                    // Reached only when the start call returned normally, since a RemoteException
                    // jumps straight to the catch.
                    if (connectionCallback != null) {
                        connectionCallback.run();
                    }
                }
            } catch (RemoteException e) {
                logger.error("Couldn't call through to monitor service controller.", e);
            }
        } else {
            logger.info("Already connected to monitor service.");
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        logger.info("In onServiceDisconnected component [" + name + "]");
        if(disconnectionCallback != null) {
            logger.info("Running disconnection callback");
            disconnectionCallback.run();
        }
        // Cleared after the callback, so the next onServiceConnected takes the new binder and
        // stopMonitorService turns into a logged no-op.
        monitorController = null;
    }

    public void stopMonitorService() {
        if (monitorController != null) {
            try {
                monitorController.disconnectAndStopMonitorService();
                // Cleared only after the remote call returns; on RemoteException the controller
                // stays set, so a later call can try again.
                monitorController = null;
            } catch (RemoteException e) {
                logger.error("Couldn't disconnect and stop monitor service.", e);
            }
        } else {
            logger.info("Ignoring call to stop monitor service.");
        }
    }

    public static class Builder {
        private boolean stopOnServiceConnected;
        /**
         * Because the list setters ignore null, a built connection always passes non-null arrays,
         * empty by default.
         */
        private String[] monitoredPackages = new String[0];
        private String[] excludedPackages = new String[0];
        private ComponentName urlListenerServiceComponentName;
        private Runnable connectionCallback;
        private Runnable disconnectionCallback;

        public MonitorServiceConnection build() {
            return new MonitorServiceConnection(stopOnServiceConnected, monitoredPackages,
                    excludedPackages, urlListenerServiceComponentName, connectionCallback,
                    disconnectionCallback);
        }

        public Builder connectionCallback(Runnable connectionCallback) {
            this.connectionCallback = connectionCallback;
            return this;
        }

        public Builder disconnectionCallback(Runnable disconnectionCallback) {
            this.disconnectionCallback = disconnectionCallback;
            return this;
        }

        public Builder excludedPackages(String[] excludedPackages) {
            if(excludedPackages != null) {
                // Copies the array, so later changes to the caller's array do not reach the
                // connection; null keeps the previous value.
                this.excludedPackages = Arrays.copyOf(excludedPackages, excludedPackages.length);
            }

            return this;
        }

        public Builder monitoredPackages(String[] monitoredPackages) {
            if(monitoredPackages != null) {
                // Same copy-and-ignore-null rule as excludedPackages.
                this.monitoredPackages = Arrays.copyOf(monitoredPackages, monitoredPackages.length);
            }
            return this;
        }

        public Builder stopOnServiceConnected(boolean stopOnServiceConnected) {
            this.stopOnServiceConnected = stopOnServiceConnected;
            return this;
        }

        public Builder urlListenerServiceComponentName(ComponentName componentName) {
            this.urlListenerServiceComponentName = componentName;
            return this;
        }
    }

}
