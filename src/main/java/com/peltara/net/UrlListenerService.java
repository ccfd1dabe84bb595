/*
 * Runs a bound service that, when started with an intent naming a monitor service's package and
 * class, starts and binds that monitor service. Through a MonitorServiceConnection, it registers
 * its own component with that service as the URL listener, along with the given package lists.
 * Clients that bind get an IUrlListener binder, and each call on it goes through a signature check
 * of the calling uid. Binding and unbinding publish Connected and Disconnected to
 * UrlListenerStateLocator, and unbinding also stops the service and releases the monitor
 * connection. Losing the monitor connection stops the service through the disconnect callback.
 */
package com.peltara.net;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlListenerService extends Service {
    public final static String PACKAGE_NAME_EXTRA_KEY = "package_name_extra";
    public final static String CLASS_NAME_EXTRA_KEY = "class_name_extra";
    public final static String MONITORED_PACKAGES_EXTRA_KEY = "monitored_packages_extra";
    public final static String EXCLUDED_PACKAGES_EXTRA_KEY = "excluded_packages_extra";

    private UrlListenerStub urlListener;
    private MonitorServiceConnection monitorServiceConnection;
    /**
     * True from the start request until the monitor connection reports success; while it is true,
     * onStartCommand still builds a connection but skips starting and binding.
     */
    private boolean serviceStartRequested;
    private SignatureBoundServiceChecker signatureChecker;
    private final Logger logger = LoggerFactory.getLogger(UrlListenerService.class);
    private String packageName;
    private String className;
    private final Runnable connectedCallback = new Runnable() {
        @Override
        public void run() {
            logger.info("In onServiceConnected callback.");
            // Cleared once the monitor service has accepted the listener, which lets a later start
            // command start and bind it again.
            serviceStartRequested = false;
        }
    };

    private final Runnable disconnectedCallback = new Runnable() {
        @Override
        public void run() {
            logger.info("In onServiceDisconnected callback");
            // Stops this service when the monitor connection drops; onDestroy then unbinds the
            // connection.
            UrlListenerService.this.stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        UrlListenerStateLocator.setState(UrlListenerStateLocator.UrlListenerState.Connected);
        // Every client gets the same stub; requireNonNull throws NullPointerException if the stub
        // has been cleared.
        return Objects.requireNonNull(urlListener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        urlListener = new UrlListenerStub(this);
        try {
            // On failure stopSelf is only requested and onCreate still returns, so the stub exists
            // while the checker stays null.
            signatureChecker = new SignatureBoundServiceChecker(this);
        } catch (PackageManager.NameNotFoundException e) {
            logger.error("Signature check exception binding vpn permission service", e);
            UrlListenerService.this.stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.info("In UrlListenerService onDestroy");
        if (monitorServiceConnection != null) {
            try {
                // unbindService throws IllegalArgumentException for a connection that is not
                // bound, for example when bindService returned false.
                this.unbindService(monitorServiceConnection);
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }

        if (urlListener != null) {
            // Clients may still hold the binder, so detaching the service makes onTransact reject
            // their later calls.
            urlListener.service = null;
            urlListener = null;
        }
    }

    @Override
    @SuppressWarnings("WeakerAccess")
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((flags & START_FLAG_REDELIVERY) != 0) {
            logger.warn("Restarting likely due to a crash.");
        }

        // Values from the first intent are kept; later intents only fill them while still empty.
        // START_REDELIVER_INTENT hands the original intent back after a restart.
        packageName = TextUtils.isEmpty(packageName) ?
                intent.getStringExtra(PACKAGE_NAME_EXTRA_KEY) : packageName;

        className = TextUtils.isEmpty(className) ?
                intent.getStringExtra(CLASS_NAME_EXTRA_KEY) : className;

        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(className)) {
            // Both values are needed to address the monitor service; a missing one throws out of
            // onStartCommand.
            throw new IllegalStateException("Monitor service config not set.");
        }

        if (monitorServiceConnection != null) {
            logger.warn("Service already connected, returning.");
            // One connection per service lifetime: later start commands return before reading the
            // package lists, so their lists are ignored.
            return START_REDELIVER_INTENT;
        }

        String[] monitoredPackages = intent.getStringArrayExtra(MONITORED_PACKAGES_EXTRA_KEY);
        String[] excludedPackages = intent.getStringArrayExtra(EXCLUDED_PACKAGES_EXTRA_KEY);
        // Null extras are ignored by the builder, leaving empty arrays. The listener component
        // named here is this service itself, so the monitor service binds back to it.
        monitorServiceConnection = new MonitorServiceConnection.Builder()
                .stopOnServiceConnected(false)
                .monitoredPackages(monitoredPackages)
                .excludedPackages(excludedPackages)
                .urlListenerServiceComponentName(
                        new ComponentName(
                                this.getPackageName(),
                                UrlListenerService.class.getName()))
                .connectionCallback(connectedCallback)
                .disconnectionCallback(disconnectedCallback).build();

        if (!serviceStartRequested) {
            serviceStartRequested = true;
            ComponentName componentName = new ComponentName(packageName, className);
            Intent startIntent = new Intent();
            startIntent.setComponent(componentName);

            try {
                // On SecurityException the whole process is killed and the bind below is never
                // reached; an IllegalStateException is only logged, and binding still goes ahead.
                startService(startIntent);
            } catch (SecurityException se){
                Process.killProcess(Process.myPid());
            } catch (IllegalStateException ise){
                logger.error("Failed to start the service {}", className, ise);
            }

            Intent bindIntent = new Intent();
            bindIntent.setClassName(packageName, className);
            // Flags of 0 omit BIND_AUTO_CREATE, so this bind does not create the monitor service
            // and depends on the startService call above.
            boolean isSuccess = this.bindService(bindIntent, monitorServiceConnection, 0);
            logger.info("monitor service bound with " + isSuccess);
        }
        return START_REDELIVER_INTENT;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        logger.info("In UrlListenerService.onUnbind");
        UrlListenerStateLocator.setState(UrlListenerStateLocator.UrlListenerState.Disconnected);
        // The service is destroyed only after this returns, so the connection is unbound here and
        // nulled, which makes onDestroy skip it.
        stopSelf();
        if (monitorServiceConnection != null) {
            unbindService(monitorServiceConnection);
            monitorServiceConnection = null;
        }
        // The base implementation returns false, so onRebind is not called for later binds.
        return super.onUnbind(intent);
    }

    /**
     * Static, so the stub reaches the service only through a field that onDestroy can clear.
     */
    static final class UrlListenerStub extends IUrlListener.Stub {
        UrlListenerService service;

        @SuppressWarnings("WeakerAccess")
        public UrlListenerStub(UrlListenerService service) {
            this.service = service;
        }

        /**
         * Each call is served only for a caller whose signature the checker accepts; none is while
         * the checker failed to load.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Reads the field once, so a concurrent onDestroy cannot null it between the checks.
            UrlListenerService current = service;
            if (current == null || current.signatureChecker == null
                    || !current.signatureChecker.onBindSignatureCheck(Binder.getCallingUid())) {
                throw new SecurityException("Caller signature not accepted.");
            }
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public final String onUrlFound(String pid, String url) throws RemoteException {
            return "";
        }
    }
}
