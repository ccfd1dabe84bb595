package com.peltara.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.concurrent.Executor;

/** What the tests set up as the device and the host app would. */
public final class TestHost {
    private TestHost() {
    }

    /** The device's active network is validated, which the SDK's network-bound tasks require. */
    public static void validatedNetwork(Context context) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /**
     * WorkManager as the host app sets it up (WorkManager.initialize reads the work library's
     * resources, which the jar build lacks), running work on the given executor.
     */
    public static void workManager(Context context, Executor workers) {
        Configuration config = new Configuration.Builder().setExecutor(workers).setTaskExecutor(Runnable::run).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config,
                new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
    }
}
