package com.peltara.sdkcoresecurity;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityStarter;

import java.io.File;

/**
 * Facade class to initialize and start the security service.
 */
public class SdkCoreSecurity {

    /**
     * Without an explicit region, SdkCoreSecurityConfig.SDK_REGION_DEFAULT (US) is used.
     */
    public enum SdkRegion {US, EU, IN, SG, CA}

    public enum SdkLogLevel {OFF, DEBUG, INFO, WARN, ERROR}

    /**
     * Execute the starting logic of the security monitor component.
     *
     * @param application    the application
     * @param apiKey         authNToken to be passed to perform registration
     * @param sdkCoreSecurityListener the listener that will have the onInitializationSuccessful and onInitializationFailure methods called
     */
    public static void initialize (@NonNull Application application, @NonNull String apiKey, @NonNull SdkCoreSecurityListener sdkCoreSecurityListener) {
        // The null config is replaced with builder defaults in initializeWithConfig.
        initializeWithConfig(application, apiKey, sdkCoreSecurityListener, null);
    }

    /**
     * Execute the starting logic of the security monitor component.
     *
     * <p/>
     * <pre>
     * {@code
     *     SdkCoreSecurity.initialize(
     *            application,
     *            authNToken,
     *            sdkCoreSecurityListener,
     *            SdkRegion.EU);
     * }
     * </pre>
     *
     * @param application    the application context
     * @param apiKey         authNToken to be passed to perform registration
     * @param sdkCoreSecurityListener the listener that will have the onInitializationSuccessful and onInitializationFailure methods called
     * @param region         the region of the registering customer
     */
    public static void initialize (@NonNull Application application, @NonNull String apiKey, @NonNull SdkCoreSecurityListener sdkCoreSecurityListener, @NonNull SdkRegion region) {
        // Only the region is set here; every other setting keeps its builder default.
        initializeWithConfig(application,
                apiKey,
                sdkCoreSecurityListener,
                SdkCoreSecurityConfig.builder().sdkRegion(region).build());
    }

    /**
     * Execute the starting logic of the security monitor component.
     *
     * <p/>
     * <pre>
     * {@code
     *     SdkCoreSecurity.initializeWithConfig(
     *            application,
     *            authNToken,
     *            sdkCoreSecurityListener,
     *            getTestSdkCoreSecurityConfig);
     * }
     * </pre>
     *
     * @param application    the application context
     * @param apiKey         authNToken to be passed to perform registration
     * @param sdkCoreSecurityListener the listener that will have the onInitializationSuccessful and onInitializationFailure methods called
     * @param sdkCoreSecurityConfig the configuration to apply to the SDK Core
     */
    public static void initializeWithConfig (@NonNull Application application, @NonNull String apiKey, @NonNull SdkCoreSecurityListener sdkCoreSecurityListener, @Nullable SdkCoreSecurityConfig sdkCoreSecurityConfig) {
        // The annotations are not enforced at run time, so nulls are checked here. They are
        // checked in the order application, listener, apiKey, and each throws before anything is
        // started.
        if (application == null) {
            throw new IllegalArgumentException("Unable to initialize app security because application parameter is null");
        }
        if (sdkCoreSecurityListener == null) {
            throw new IllegalArgumentException("Unable to initialize because 'SdkCoreSecurityListener' is null");
        }
        if (apiKey == null) {
            throw new IllegalArgumentException("Unable to initialize because 'apiKey' is null");
        }
        // A null config means every setting takes its default value.
        if (sdkCoreSecurityConfig == null) {
            sdkCoreSecurityConfig = SdkCoreSecurityConfig.builder().build();
        }
        // An unavailable device is reported through the listener, not thrown, and the starter is
        // never called.
        if (!isSecurityAvailable(application)) {
            sdkCoreSecurityListener.onInitializationFailure(new SdkCoreException(SdkErrorType.UNSUPPORTED_OS_VERSION, null));
            return;
        }

        // Reached only with non-null arguments and a non-null config.
        SdkCoreSecurityStarter.INSTANCE.initialize(application, sdkCoreSecurityListener, apiKey, sdkCoreSecurityConfig);
    }

    /**
     * check if the security service is available on the device and if device it should be accessible
     *
     * @param application the application context
     *@return true if it is available
     *         false otherwise
     */
    public static boolean isSecurityAvailable(@NonNull final Application application) {
        return SdkCoreSecurityStarter.INSTANCE.isSecurityAvailable(application);
    }

    public static void setLogLevel(@NonNull final Application application, @NonNull SdkLogLevel sdkLogLevel){
        SdkCoreSecurityStarter.INSTANCE.setLogLevel(application, sdkLogLevel);
    }

    /**
     * Get the zipped logs file
     * @param application the application context
     * @return a zipped file of logs
     *
     */
    public static File getZippedLogsFile(final Application application) {
        return SdkCoreSecurityStarter.INSTANCE.getZippedLogsFile(application);
    }
}
