package com.peltara.networksecurity.network;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PreLollipopNetworkUtils implements NetworkUtils {
    public final ConnectivityManager connectivityManager;

    public PreLollipopNetworkUtils(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    @Override
    public NetworkInfo getActiveNetworkInfo() {
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public List<NetworkInfo> getNetworkInfoList() {
        NetworkInfo[] all = connectivityManager.getAllNetworkInfo();
        return all != null ? Arrays.asList(all) : new ArrayList<NetworkInfo>();
    }
}
