package com.lorvaro;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

/**
 * Every bridge method resolves its promise exactly once and never rejects; any failure resolves
 * with an empty string.
 */
public class LorvaRoModule extends LorvaRoSpec {
  public static final String NAME = "LorvaRo";
  private final ReactApplicationContext reactContext;

  LorvaRoModule(ReactApplicationContext context) {
    super(context);
    this.reactContext = context;
  }

  // Get app name

  @Override
  @ReactMethod
  public void getAppName(Promise promise) {
    // Without a context the name resolves to an empty string.
    promise.resolve(
      this.reactContext != null
        ? this.reactContext.getApplicationInfo()
          .loadLabel(this.reactContext.getPackageManager()).toString() : ""
    );
  }

  @Override
  @ReactMethod
  public void getAppVersion(Promise promise) {
    PackageManager pm = this.reactContext.getPackageManager();
    PackageInfo info;
    String version = "";
    try {
      info = pm.getPackageInfo(this.reactContext.getPackageName(), 0);
      version = info.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // intentionally left blank
    }
    // If the package lookup fails, the empty default is resolved.
    promise.resolve(version);
  }

  @Override
  @ReactMethod
  public void getAppVersionCode(Promise promise) {
    PackageManager pm = this.reactContext.getPackageManager();
    PackageInfo info;
    String version = "";
    try {
      info = pm.getPackageInfo(this.reactContext.getPackageName(), 0);
      int versionCode = info.versionCode;
      // The int code is sent as a decimal string, e.g. 42 becomes "42".
      version = String.valueOf(versionCode);
    } catch (PackageManager.NameNotFoundException e) {
      // intentionally left blank
    }
    promise.resolve(version);
  }

  @Override
  @ReactMethod
  public void getAppPackageName(Promise promise) {
    PackageManager pm = this.reactContext.getPackageManager();
    PackageInfo info;
    String packageName = "";
    try {
      info = pm.getPackageInfo(this.reactContext.getPackageName(), 0);
      packageName = info.packageName;
    } catch (PackageManager.NameNotFoundException e) {
      // intentionally left blank
    }
    promise.resolve(packageName);
  }

  @Override
  @ReactMethod
  public void getUniqueId(Promise promise) {
    String androidId = "";

    try {
      final Context appContext = this.reactContext.getApplicationContext();
      // Any exception, including a null context, leaves the empty string as the result.
      androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    } catch (Exception err) {
      // intentionally left blank
    }

    promise.resolve(androidId);
  }

  @Override
  @ReactMethod
  public void showInternetSettings(Promise promise) {
    try {
      // API 29 (Q) and up open the connectivity settings panel; older versions open network
      // operator settings.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        Intent panelIntent = new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        panelIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final Context appContext = this.reactContext.getApplicationContext();
        appContext.startActivity(panelIntent);
      } else {
        Intent intent = new Intent(Settings.ACTION_NETWORK_OPERATOR_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final Context appContext = this.reactContext.getApplicationContext();
        appContext.startActivity(intent);
      }
    } catch (Exception err) {
      // intentionally left blank
    }

    // Resolves with an empty string whether or not the activity started.
    promise.resolve("");
  }

  @Override
  public String getName() {
    return NAME;
  }
}
