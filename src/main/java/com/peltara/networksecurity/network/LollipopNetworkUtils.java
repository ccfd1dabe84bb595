package com.peltara.networksecurity.network;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.peltara.androidcommons.util.AndroidVersionUtils;

import java.util.ArrayList;
import java.util.List;

public class LollipopNetworkUtils implements NetworkUtils {
    public final ConnectivityManager connectivityManager;
    public final AndroidVersionUtils versionUtils;

    public LollipopNetworkUtils(ConnectivityManager connectivityManager, AndroidVersionUtils versionUtils) {
        this.connectivityManager = connectivityManager;
        this.versionUtils = versionUtils;
    }

    @Override
    public NetworkInfo getActiveNetworkInfo() {
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public List<NetworkInfo> getNetworkInfoList() {
        List<NetworkInfo> result = new ArrayList<>();
        Network[] networks = connectivityManager.getAllNetworks();
        if (networks != null) {
            for (Network network : networks) {
                NetworkInfo info = connectivityManager.getNetworkInfo(network);
                if (info != null) {
                    result.add(info);
                }
            }
        }
        return result;
    }
}
