package com.lorvaro;

import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers one module; getModule and the info provider both use NAME as its key.
 */
public class LorvaRoPackage extends TurboReactPackage {

  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    if (name.equals(LorvaRoModule.NAME)) {
      return new LorvaRoModule(reactContext);
    } else {
      // Any other requested name gets no module.
      return null;
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    // Each call of the provider builds a new map.
    return () -> {
      final Map<String, ReactModuleInfo> moduleInfos = new HashMap<>();
      // The flag is false in this BuildConfig, so the module is registered as not a turbo module.
      boolean isTurboModule = BuildConfig.IS_NEW_ARCHITECTURE_ENABLED;
      moduleInfos.put(
        LorvaRoModule.NAME,
        new ReactModuleInfo(
          LorvaRoModule.NAME,
          LorvaRoModule.NAME,
          false, // canOverrideExistingModule
          false, // needsEagerInit
          true, // hasConstants
          false, // isCxxModule
          isTurboModule // isTurboModule
        ));
      return moduleInfos;
    };
  }
}
