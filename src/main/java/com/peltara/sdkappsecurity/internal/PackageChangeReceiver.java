package com.peltara.sdkappsecurity.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.LookoutJobIntentServiceEnqueuer;

import com.peltara.appssecurity.security.InstallReceiverService;

/**
 * The package added/removed receiver registered at runtime where background activity is limited;
 * it hands the intent to InstallReceiverService.
 */
public class PackageChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new LookoutJobIntentServiceEnqueuer(context).enqueueWork(InstallReceiverService.class, intent);
    }
}
