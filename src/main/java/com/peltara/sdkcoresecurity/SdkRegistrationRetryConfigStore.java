/*
 * Persists the registration retry settings as a boolean and an int in a private SharedPreferences
 * file. On read it rebuilds a SdkRegistrationRetryConfig from those values, falling back to no
 * retries and a maximum count of 10 when nothing has been stored.
 */
package com.peltara.sdkcoresecurity;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.VisibleForTesting;

import com.peltara.commonplatform.Components;

public class SdkRegistrationRetryConfigStore {

    /**
     * This is an eager singleton: loading the class asks the CoreSecurityComponent for its
     * context, so that component must be available before this class is first used.
     */
    public static final SdkRegistrationRetryConfigStore INSTANCE = new SdkRegistrationRetryConfigStore();

    private static final String PREFS_FILE = "sdk_retry_config_prefs";
    private static final String SHOULD_RETRY_KEY = "should_retry_key";
    private static final String MAX_RETRY_COUNT_KEY = "max_retry_count_key";

    private final SharedPreferences mSharedPreferences;

    private SdkRegistrationRetryConfigStore() {
        this(Components.from(CoreSecurityComponent.class).context().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE));
    }

    @VisibleForTesting
    public SdkRegistrationRetryConfigStore(SharedPreferences sharedPreferences){
        mSharedPreferences = sharedPreferences;
    }

    public void clear() {
        // clear() removes both stored keys, so the next read returns the defaults, which are no
        // retries and a count of 10.
        mSharedPreferences.edit().clear().apply();
    }

    public SdkRegistrationRetryConfig getSdkRegistrationRetryConfig() {
        return SdkRegistrationRetryConfig.builder()
                .doesPerformRetries(mSharedPreferences.getBoolean(SHOULD_RETRY_KEY, false))
                .maximumRetryCount(mSharedPreferences.getInt(MAX_RETRY_COUNT_KEY, 10))
                .build();
    }

    public void setSdkRegistrationRetryConfig(SdkRegistrationRetryConfig sdkRegistrationRetryConfig) {
        // apply() writes to disk in the background, but it updates the in-memory preferences at
        // once, so a following getSdkRegistrationRetryConfig on the same preferences sees the new
        // values.
        mSharedPreferences.edit()
                .putBoolean(SHOULD_RETRY_KEY, sdkRegistrationRetryConfig.getDoesPerformRetries())
                .putInt(MAX_RETRY_COUNT_KEY, sdkRegistrationRetryConfig.getMaximumRetryCount())
                .apply();
    }
}
