package com.peltara.networksecurity;

import android.content.Context;

import com.peltara.networksecurity.internal.NetworkSecurityModule;

public class NetworkSecurityFactory {
    public final Context context;

    public NetworkSecurityFactory(Context context) {
        this.context = context;
    }

    public NetworkSecurity create() {
        return new NetworkSecurityImpl(context, NetworkSecurityModule.INSTANCE);
    }
}
