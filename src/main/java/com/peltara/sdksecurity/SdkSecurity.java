package com.peltara.sdksecurity;

import android.app.Application;

import com.peltara.sdkappsecurity.SdkAppSecurity;
import com.peltara.sdkcoresecurity.SdkCoreException;
import com.peltara.sdkcoresecurity.SdkCoreSecurity;
import com.peltara.sdkcoresecurity.SdkCoreSecurityConfig;
import com.peltara.sdkcoresecurity.SdkErrorType;
import com.peltara.sdkdevicesecurity.SdkDeviceSecurity;
import com.peltara.sdknetworksecurity.SdkNetworkSecurity;

import java.io.File;

/**
 * App initializes to initialize security modules.
 */
public class SdkSecurity {

    /**
     * Replaced on every initializeWithConfig call that passes validation, before the availability
     * check. Failures are therefore reported to the latest listener.
     */
    public static SdkSecurityListener sSdkSecurityListener;

    /**
     * Returns a file with zipped logs.
     *
     * @param application: the application in which Core-Security will be initialized.
     * @return the zipped file with the app logs.
     */
    public static File getZippedLogsFile(Application application) {
        return SdkCoreSecurity.getZippedLogsFile(application);
    }

    /**
     * Initializes the security modules.
     *
     * @param application: the application in which SdkSecurity modules will be initialized.
     * @param sdkSecurityListener: the listener to get notifications from SdkSecurity.
     * @param apiKey: the key to authenticate through the services.
     */
    public static synchronized void initialize(Application application,
                                               String apiKey,
                                               SdkSecurityListener sdkSecurityListener) {
        // A null config is replaced by defaults in initializeWithConfig.
        initializeWithConfig(application, apiKey, sdkSecurityListener, null);
    }

    /**
     * Initializes the security modules with a specific region.
     *
     * @param application: the application in which SdkSecurity module will be initialized.
     * @param listener: the listener to get notifications from SdkSecurity.
     * @param apiKey: the key to authenticate through the services.
     * @param sdkRegion: the region of the SDK.
     */
    public static synchronized void initialize(
            Application application,
            String apiKey,
            SdkSecurityListener listener,
            SdkCoreSecurity.SdkRegion sdkRegion) {
        // Only the region is set; every other part of the config keeps its builder default.
        SdkCoreSecurityConfig coreConfig = SdkCoreSecurityConfig
                .builder()
                .sdkRegion(sdkRegion)
                .build();
        SdkSecurityConfig config =
                SdkSecurityConfig
                        .builder()
                        .sdkCoreSecurityConfig(coreConfig)
                        .build();
        initializeWithConfig(application, apiKey, listener, config);
    }

    /**
     * Initializes the security modules with a specific configuration.
     *
     * @param application: the application in which SdkSecurity modules will be initialized.
     * @param sdkSecurityListener: the listener to get notifications from SdkSecurity.
     * @param apiKey: the key to authenticate through the services.
     * @param sdkSecurityConfig:  the configuration to SdkSecurity.
     */
    public static synchronized void initializeWithConfig(Application application,
                                                  String apiKey,
                                                  SdkSecurityListener sdkSecurityListener,
                                                  SdkSecurityConfig sdkSecurityConfig) {
        // Arguments are checked in this order before any state changes. An invalid call throws and
        // leaves the previous listener in place.
        if (application == null) {
            throw new IllegalArgumentException("Unable to initialize app security because " +
                    "application parameter is null");
        }
        if (sdkSecurityListener == null) {
            throw new IllegalArgumentException("Unable to initialize because " +
                    "'SdkSecurityListener' is null");
        }
        if (apiKey == null) {
            throw new IllegalArgumentException("Unable to initialize because 'apiKey' is null");
        }
        if (sdkSecurityConfig == null) {
            // The default config holds only a core config; the app, device and network parts are
            // null.
            sdkSecurityConfig = SdkSecurityConfig.builder()
                    .sdkCoreSecurityConfig(SdkCoreSecurityConfig
                            .builder()
                            .build())
                    .build();
        }
        sSdkSecurityListener = sdkSecurityListener;

        // An unsupported device is reported through the listener rather than thrown, and no module
        // is initialized.
        if (!isSecurityAvailable(application)) {
            SdkCoreException exception = new SdkCoreException(SdkErrorType.UNSUPPORTED_OS_VERSION, null);
            sSdkSecurityListener.onInitializationFailure(exception);
        } else {
            // Core is initialized first. The app, device and network modules are then given their
            // configs and the same listener.
            SdkCoreSecurity.initializeWithConfig(application, apiKey, sSdkSecurityListener,
                    sdkSecurityConfig.getSdkCoreSecurityConfig());
            SdkAppSecurity.initializeWithConfig(sdkSecurityConfig.getSdkAppSecurityConfig(), sSdkSecurityListener);
            SdkDeviceSecurity.initializeWithConfig(sdkSecurityConfig.getSdkDeviceSecurityConfig(),sSdkSecurityListener);
            SdkNetworkSecurity.initializeWithConfig(sdkSecurityConfig.getSdkNetworkSecurityConfig(),sSdkSecurityListener);
        }
    }

    /**
     * Lets caller verify if security is available in the device.
     *
     * @param application: the application in which SdkSecurity modules will be initialized.
     * @return true if security is available, false otherwise.
     */
    public static boolean isSecurityAvailable(Application application) {
        return SdkCoreSecurity.isSecurityAvailable(application);
    }

    /**
     * Lets caller control SdkCoreSecurity log level.
     *
     * @param application: the application in which SdkSecurity modules will be initialized.
     * @param logLevel to set into SdkCoreSecurity.
     */
    public static void setLogLevel(Application application, SdkCoreSecurity.SdkLogLevel logLevel) {
        SdkCoreSecurity.setLogLevel(application, logLevel);
    }

}
