package com.peltara.newsroom.util;

import com.peltara.androidcommons.util.AndroidDeviceInfoUtils;
import com.peltara.newsroom.storage.NewsroomPrefs;

/**
 * The device facts and newsroom settings an investigator compares runs by.
 */
public class NewsroomState {
    public final AndroidDeviceInfoUtils deviceInfo;
    public final NewsroomPrefs prefs;

    public NewsroomState(AndroidDeviceInfoUtils deviceInfo, NewsroomPrefs prefs) {
        this.deviceInfo = deviceInfo;
        this.prefs = prefs;
    }
}
