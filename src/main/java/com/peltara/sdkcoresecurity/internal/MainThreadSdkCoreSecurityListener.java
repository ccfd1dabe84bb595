package com.peltara.sdkcoresecurity.internal;

import android.os.Handler;

import com.peltara.sdkcoresecurity.SdkCoreException;
import com.peltara.sdkcoresecurity.SdkCoreSecurityListener;

/**
 * Posts each initialization result to the handler's thread; with a null delegate, results are
 * dropped.
 */
public final class MainThreadSdkCoreSecurityListener implements SdkCoreSecurityListener {

    private final SdkCoreSecurityListener delegate;
    private final Handler handler;

    public MainThreadSdkCoreSecurityListener(SdkCoreSecurityListener delegate, Handler handler) {
        this.delegate = delegate;
        this.handler = handler;
    }

    @Override
    public void onInitializationSuccess(String deviceGuid) {
        if (delegate != null) {
            handler.post(() -> delegate.onInitializationSuccess(deviceGuid));
        }
    }

    @Override
    public void onInitializationFailure(SdkCoreException exception) {
        if (delegate != null) {
            handler.post(() -> delegate.onInitializationFailure(exception));
        }
    }
}
