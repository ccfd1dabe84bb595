package com.peltara.sdkdevicesecurity.internal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peltara.sdkdevicesecurity.internal.SdkDeviceSecurityStarter;

/**
 * A USB state change (a cable or debugging host attached or removed) asks for a device scan.
 */
public class UsbStateBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && ACTION_USB_STATE.equals(intent.getAction())) {
            SdkDeviceSecurityStarter.INSTANCE.executeDeviceScan();
        }
    }
}
