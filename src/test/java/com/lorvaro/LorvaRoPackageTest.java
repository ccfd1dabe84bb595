package com.lorvaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class LorvaRoPackageTest {
  private Application app;
  private final LorvaRoPackage lorvaRoPackage = new LorvaRoPackage();

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    PackageInfo info = new PackageInfo();
    info.packageName = app.getPackageName();
    info.versionName = "3.1";
    info.versionCode = 31;
    shadowOf(app.getPackageManager()).installPackage(info);
  }

  private static List<Object> call(LorvaRoModule module, Consumer<PromiseImpl>... calls) {
    List<Object> resolved = new ArrayList<>();
    for (Consumer<PromiseImpl> c : calls) {
      c.accept(new PromiseImpl(args -> resolved.add(args[0]), args -> resolved.add("rejected")));
    }
    return resolved;
  }

  @Test
  public void registersModuleByNameOnly() {
    ReactApplicationContext context = new ReactApplicationContext(app);
    assertEquals(LorvaRoModule.NAME, lorvaRoPackage.getModule("LorvaRo", context).getName());
    assertNull(lorvaRoPackage.getModule("Other", context));
    ReactModuleInfo info = lorvaRoPackage.getReactModuleInfoProvider().getReactModuleInfos().get("LorvaRo");
    assertEquals("LorvaRo", info.name());
    assertFalse(info.isTurboModule());
  }

  @Test
  public void resolvesTheAppsValues() {
    app.getApplicationInfo().nonLocalizedLabel = "Host App";
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "00ff00ff00ff00ff");
    LorvaRoModule module = (LorvaRoModule) lorvaRoPackage.getModule("LorvaRo", new ReactApplicationContext(app));
    assertEquals(List.of("Host App", "3.1", "31", app.getPackageName(), "00ff00ff00ff00ff"),
        call(module, module::getAppName, module::getAppVersion, module::getAppVersionCode,
            module::getAppPackageName, module::getUniqueId));
  }

  @Test
  public void failedPackageLookupResolvesEmpty() {
    shadowOf(app.getPackageManager()).removePackage(app.getPackageName());
    LorvaRoModule module = (LorvaRoModule) lorvaRoPackage.getModule("LorvaRo", new ReactApplicationContext(app));
    assertEquals(List.of("", "", ""),
        call(module, module::getAppVersion, module::getAppVersionCode, module::getAppPackageName));
  }

  @Test
  public void showInternetSettingsStartsConnectivityPanel() {
    LorvaRoModule module = (LorvaRoModule) lorvaRoPackage.getModule("LorvaRo", new ReactApplicationContext(app));
    assertEquals(List.of(""), call(module, module::showInternetSettings));
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, started.getAction());
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
  }
}
