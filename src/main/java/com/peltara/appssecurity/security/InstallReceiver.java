package com.peltara.appssecurity.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.LookoutJobIntentServiceEnqueuer;

/**
 * The manifest receiver of package and external-application broadcasts; it hands the intent to
 * InstallReceiverService.
 */
public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new LookoutJobIntentServiceEnqueuer(context).enqueueWork(InstallReceiverService.class, intent);
    }
}
