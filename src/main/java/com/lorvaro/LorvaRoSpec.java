package com.lorvaro;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * Contract for the bridge methods: each returns void and reports its result only through the
 * Promise it is given.
 */
abstract class LorvaRoSpec extends ReactContextBaseJavaModule {
  LorvaRoSpec(ReactApplicationContext context) {
    super(context);
  }

  public abstract void getAppName(Promise promise);
  public abstract void getAppVersion(Promise promise);

  public abstract void getAppVersionCode(Promise promise);

  public abstract void getAppPackageName(Promise promise);

  public abstract void getUniqueId(Promise promise);

  public abstract void showInternetSettings(Promise promise);
}
