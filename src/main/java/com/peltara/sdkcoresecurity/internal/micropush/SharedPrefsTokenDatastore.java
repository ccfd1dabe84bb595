/*
 * Stores micropush state in a private SharedPreferences file: the server certificate identifier,
 * the last processed jti, the license scope and the last saved push token. Every write uses
 * apply(), so the disk write is asynchronous, but reads through the same preferences object see
 * the new value at once. getToken compares the live token on the core security component with the
 * saved one to report whether it has changed. That flag stays true until saveToken stores the same
 * value.
 */
package com.peltara.sdkcoresecurity.internal.micropush;

import android.content.Context;
import android.content.SharedPreferences;

import com.peltara.commonplatform.Components;
import com.peltara.micropushmanagercore.MicropushTokenDatastore;
import com.peltara.micropushmanagercore.PushToken;
import com.peltara.sdkcoresecurity.internal.SdkCoreSecurityComponentImpl;

/**
 * MicropushTokenDatastore implementation using SharedPreferences.
 */

public final class SharedPrefsTokenDatastore implements MicropushTokenDatastore {
    public final SharedPreferences prefs;
    private static final String PREFS_NAME = "sdk_micropush_sharedprefs";
    private static final String SERVER_CERT_KEY = "msg_srv";
    private static final String LAST_PROCESSED_JTI_KEY = "last_processed_jti";
    private static final String PUSH_TOKEN_KEY = "push_token";
    private static final String LICENSE_SCOPE_KEY = "license_scope";

    public SharedPrefsTokenDatastore(SharedPreferences sharedPreferences) {
        prefs = sharedPreferences;
    }

    public SharedPrefsTokenDatastore(Context context) {
        this(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
    }

    public void clearPrefs() {
        // Removes every key in this file, including the saved token, so the next getToken reports
        // any non-empty live token as changed.
        prefs.edit().clear().apply();
    }

    public void saveLastProcessedJti(long i) {
        prefs.edit().putLong(LAST_PROCESSED_JTI_KEY, i).apply();
    }

    public void setLicenseScope(String licenseScope) {
        prefs.edit().putString(LICENSE_SCOPE_KEY, licenseScope).apply();
    }

    public void saveCertificateIdentifier(String s) {
        prefs.edit().putString(SERVER_CERT_KEY, s).apply();
    }

    @Override
    public String getCertificateIdentifier() {
        // Returns null when no identifier has been saved.
        return prefs.getString(SERVER_CERT_KEY, null);
    }

    @Override
    public PushToken getToken() {
        String actualToken = Components.from(SdkCoreSecurityComponentImpl.class).pushToken;
        // Changed is true only when a live token exists and differs from the saved one. A live
        // "abc" with nothing saved gives true, a saved "abc" gives false, and a null live token
        // always gives false.
        boolean hasTokenChangedSinceLastSave =
                actualToken != null && !actualToken.equals(prefs.getString(PUSH_TOKEN_KEY, ""));
        return new PushToken(actualToken, hasTokenChangedSinceLastSave);
    }

    public void saveToken(String token) {
        prefs.edit().putString(PUSH_TOKEN_KEY, token).apply();
    }
}
