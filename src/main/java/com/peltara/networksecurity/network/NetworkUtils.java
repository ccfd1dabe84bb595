package com.peltara.networksecurity.network;

import android.net.NetworkInfo;

import java.util.List;

public interface NetworkUtils {
    NetworkInfo getActiveNetworkInfo();

    List<NetworkInfo> getNetworkInfoList();
}
