package com.peltara.networksecurity.network;

import android.content.Context;
import android.net.ConnectivityManager;

import com.peltara.androidcommons.util.AndroidVersionUtils;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Factory class that provides instances of NetworkUtils.
 * It handles all the initialization and returns the appropriate instance
 * depending on the Android version
 */
@ThreadSafe
public class NetworkUtilsFactory {

    /**
     * Both caches are static, so the first factory to create an object fixes it for every factory
     * instance, whatever ConnectivityManager later ones hold.
     */
    public static final Object INSTANCE_LOCK = new Object();

    @GuardedBy("INSTANCE_LOCK")
    public static NetworkUtils cachedNetworkUtils;

    @GuardedBy("INSTANCE_LOCK")
    public static NetworkController cachedNetworkController;

    public final AndroidVersionUtils versionUtils;
    public final ConnectivityManager connectivityManager;

    public NetworkUtilsFactory(final Context c) {

        this((ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE), new AndroidVersionUtils());
    }

    public NetworkUtilsFactory(final ConnectivityManager connectivityManager, final AndroidVersionUtils versionUtils) {
        this.connectivityManager = connectivityManager;
        this.versionUtils = versionUtils;
    }

    /**
     * Factory method that creates and returns an abstracted instance for networking utility functions,
     * based on the android version we are running on. Singleton.
     * @return NetworkUtils
     */
    public final NetworkUtils getNetworkUtils() {

        // The null check and the creation happen under one lock, so at most one NetworkUtils is
        // ever created.
        synchronized (INSTANCE_LOCK) {

            if (cachedNetworkUtils != null) {
                return cachedNetworkUtils;
            }

            if (versionUtils.isPreLollipop()) {
                cachedNetworkUtils = new PreLollipopNetworkUtils(connectivityManager);
            } else {
                cachedNetworkUtils = new LollipopNetworkUtils(connectivityManager, new AndroidVersionUtils());
            }

            return cachedNetworkUtils;
        }
    }

    /**
     * Create a NetworkController object that can control the underlying network.
     * <p>
     * Singleton.
     * @return the network controller
     */
    public NetworkController createNetworkController() {
        // Uses the same lock as getNetworkUtils, so creating either object blocks the other.
        synchronized (INSTANCE_LOCK) {
            if (cachedNetworkController != null) {
                return cachedNetworkController;
            }

            if (versionUtils.isPreLollipop()) {
                cachedNetworkController = new PreLollipopNetworkController();
            } else {
                cachedNetworkController = new BackChannelNetworkController(connectivityManager);
            }

            return cachedNetworkController;
        }
    }
}
