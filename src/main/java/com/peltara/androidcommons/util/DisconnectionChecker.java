package com.peltara.androidcommons.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.peltara.androidcommons.wrappers.BuildWrapper;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import javax.inject.Inject;

/**
 * Helper class for getting disconnection reason from given android component.
 */
public class DisconnectionChecker {

    public final Context context;
    public final BuildWrapper buildWrapper;
    public static final Logger logger = LoggerFactory.getLogger(DisconnectionChecker.class);

    @Inject
    public DisconnectionChecker(
            Context context,
            BuildWrapper buildWrapper,
            RunningServiceChecker runningServiceChecker) {
        this.context = context;
        this.buildWrapper = buildWrapper;
    }

    /**
     * Get the current standby bucket of the app.
     * @return the code of the standby bucket, or -1 if it cannot be determined.
     * STANDBY_BUCKET_EXEMPTED = 5
     * STANDBY_BUCKET_NEVER = 50
     * STANDBY_BUCKET_ACTIVE = 10
     * STANDBY_BUCKET_WORKING_SET = 20
     * STANDBY_BUCKET_FREQUENT = 30
     * STANDBY_BUCKET_RARE = 40
     * STANDBY_BUCKET_RESTRICTED = 45
     */
    @TargetApi(Build.VERSION_CODES.P)
    public int getAppStandbyBucket() {
        // The version comes from BuildWrapper, so a substituted wrapper decides the branch.
        // @TargetApi only silences lint, and this check is what keeps the call off older releases.
        if (buildWrapper.getSdkInt() >= Build.VERSION_CODES.P) {
            UsageStatsManager usageStatsManager =
                    (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            if (usageStatsManager == null) {
                logger.error(
                        "{} could not get system service {} ",
                        "[disconnection-checker]",
                        Context.USAGE_STATS_SERVICE);
                // -1 means unknown, both when the service is missing and on releases before P. It
                // is not a bucket code.
                return -1;
            } else {
                // This is the bucket of the calling app, one of the codes listed above.
                int currentStandbyBucket = usageStatsManager.getAppStandbyBucket();
                logger.debug("getAppStandbyBucket: {}", currentStandbyBucket);
                return currentStandbyBucket;
            }
        } else {
            // API version does not support standby bucket so fallback
            logger.debug("getAppStandbyBucket: -1");
            return -1;
        }
    }

    /**
     * @return true if the background restriction is enabled for this application.
     */
    @TargetApi(Build.VERSION_CODES.P)
    public boolean getIsBackgroundRestricted() {
        if (buildWrapper.getSdkInt() >= Build.VERSION_CODES.P) {
            ActivityManager activityManager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                logger.error(
                        "{} could not get system service {} ",
                        "[disconnection-checker]",
                        Context.ACTIVITY_SERVICE);
                // false also stands for unknown, so callers cannot tell a missing service from no
                // restriction.
                return false;
            } else {
                boolean isBackgroundRestricted = activityManager.isBackgroundRestricted();
                logger.debug("getIsBackgroundRestricted: {}", isBackgroundRestricted);
                return isBackgroundRestricted;
            }
        } else {
            // API version does not support background restriction, so background restriction is not enabled
            logger.debug("getIsBackgroundRestricted: false");
            return false;
        }
    }

    /**
     * @return true if the power saving feature is on and the device is running in battery saving mode.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean getIsPowerSaveMode() {
        // Same BuildWrapper guard as above, for API 21 and later.
        if (buildWrapper.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
            PowerManager powerManager =
                    (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            if (powerManager == null) {
                logger.error(
                        "{} could not get system service {} ",
                        "[disconnection-checker]",
                        Context.POWER_SERVICE);
                // A missing PowerManager reads as power saving off.
                return false;
            } else {
                boolean isPowerSaveMode = powerManager.isPowerSaveMode();
                logger.debug("getIsPowerSaveMode: {}", isPowerSaveMode);
                return isPowerSaveMode;
            }
        } else {
            // API version does not support power saving mode, so power saving mode is not enabled
            logger.debug("getIsPowerSaveMode: false");
            return false;
        }
    }
}
