package com.peltara.androidcommons;

import android.content.pm.PackageManager;
import android.os.PowerManager;

import com.peltara.androidcommons.network.NetworkInfoProvider;
import com.peltara.androidcommons.util.AndroidDeviceInfoUtils;
import com.peltara.androidcommons.util.AndroidVersionUtils;
import com.peltara.androidcommons.util.BackgroundActivityChecker;
import com.peltara.androidcommons.util.UuidUtils;
import com.peltara.androidcommons.util.HashedDeviceGuidProvider;
import com.peltara.androidcommons.util.IPUtils;
import com.peltara.androidcommons.util.LogUtils;
import com.peltara.androidcommons.util.PackageUtils;
import com.peltara.androidcommons.util.WifiUtils;
import com.peltara.androidcommons.wrappers.BuildWrapper;
import com.peltara.androidcommons.wrappers.SystemWrapper;
import com.peltara.commonplatform.AndroidComponent;
import com.peltara.commonplatform.BuildConfigWrapper;

public interface AndroidCommonsComponent extends AndroidComponent {
    BuildInfo buildInfo();

    BuildWrapper buildWrapper();

    SystemWrapper systemWrapper();

    NetworkInfoProvider networkInfoProvider();

    AndroidVersionUtils androidVersionUtils();

    AndroidDeviceInfoUtils androidDeviceInfoUtils();

    BuildConfigWrapper buildConfigWrapper();

    PackageUtils packageUtils();

    PackageManager packageManager();

    PowerManager powerManager();

    IPUtils ipUtils();

    HashedDeviceGuidProvider hashedDeviceGuidProvider();

    WifiUtils wifiUtils();

    LogUtils logUtils();

    UuidUtils uuidUtils();

    BackgroundActivityChecker backgroundActivityChecker();
}
