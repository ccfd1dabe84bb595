package com.lorvaro.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.lorvaro.LorvaRoPackage;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/**
 * Example host for the React Native module: plays React Native's part under Robolectric. It installs
 * the app's values (label, version, ANDROID_ID), makes a ReactApplicationContext on the application,
 * asks LorvaRoPackage for module "LorvaRo" and its module info, calls each bridge method with a Promise
 * and prints what each resolved. Run: mvn -q test-compile exec:exec@lorvaro-example
 */
@RunWith(RobolectricTestRunner.class)
public class LorvaRoExample {

  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(LorvaRoExample.class);
    result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    PackageInfo info = new PackageInfo();
    info.packageName = app.getPackageName();
    info.versionName = "2.4.1";
    info.versionCode = 241;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = info.packageName;
    shadowOf(app.getPackageManager()).installPackage(info);
    app.getApplicationInfo().nonLocalizedLabel = "Lorvaro Example";
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");

    ReactApplicationContext reactContext = new ReactApplicationContext(app);
    LorvaRoPackage pkg = new LorvaRoPackage();
    NativeModule module = pkg.getModule("LorvaRo", reactContext);
    System.out.println("module LorvaRo: " + module.getName());
    System.out.println("module Unknown: " + pkg.getModule("Unknown", reactContext));
    ReactModuleInfo moduleInfo = pkg.getReactModuleInfoProvider().getReactModuleInfos().get("LorvaRo");
    System.out.println("module info: name=" + moduleInfo.name() + " className=" + moduleInfo.className()
        + " turbo=" + moduleInfo.isTurboModule());

    for (String method : new String[] {"getAppName", "getAppVersion", "getAppVersionCode",
        "getAppPackageName", "getUniqueId", "showInternetSettings"}) {
      Method m = module.getClass().getMethod(method, Promise.class);
      m.invoke(module, new PromiseImpl(
          resolved -> System.out.println(method + " resolved \"" + resolved[0] + "\""),
          rejected -> System.out.println(method + " rejected " + rejected[0])));
    }
    Intent started = shadowOf(app).getNextStartedActivity();
    System.out.println("activity started: " + (started == null ? "none" : started.getAction()));
  }
}
