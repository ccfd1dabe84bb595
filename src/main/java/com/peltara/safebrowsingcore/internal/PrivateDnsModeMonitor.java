package com.peltara.safebrowsingcore.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkRequest;

import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.androidcommons.network.NetworkInfoProvider;
import com.peltara.androidcommons.util.AndroidVersionUtils;
import com.peltara.commonplatform.Components;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import rx.Emitter;
import rx.Observable;

/**
 * Monitors PrivateDnsMode changes coming from the ConnectivityManager.
 * */
public final class PrivateDnsModeMonitor {

  public static final Logger logger = LoggerFactory.getLogger(PrivateDnsModeMonitor.class);
  public final Context context;
  public final NetworkInfoProvider networkInfoProvider;
  public ConnectivityManager.NetworkCallback networkCallback;
  public final AndroidVersionUtils androidVersionUtils;

  public PrivateDnsModeMonitor() {
    this(
            new AndroidVersionUtils(),
            Components.from(AndroidCommonsComponent.class).context(),
            Components.from(AndroidCommonsComponent.class).networkInfoProvider());
  }

  public PrivateDnsModeMonitor(
          AndroidVersionUtils androidVersionUtils,
          Context context,
          NetworkInfoProvider networkInfoProvider) {
    this.androidVersionUtils = androidVersionUtils;
    this.context = context.getApplicationContext();
    this.networkInfoProvider = networkInfoProvider;
  }

  /**
   * Monitors the network for private dns updates and only emits items when a mode changes. The first
   * event will be the current mode
   *
   * @return An observable that emits dns changes. This will only ever emit PrivateDnsMode.
   */
  public Observable<NetworkInfoProvider.PrivateDnsMode> privateDnsModeUpdates() {
    // Requires Android 9+
    if (androidVersionUtils.isPieAndAbove()) {
      // Each subscription emits the current mode first, then registers its own callback and stores
      // it in networkCallback. A later subscription overwrites that field. Unsubscribing unregisters
      // that subscription's own callback, and stopUpdates only reaches the last one stored.
      return Observable.create(
              em -> {
                NetworkInfoProvider.PrivateDnsMode privateDnsMode =
                        networkInfoProvider.getPrivateDnsMode();
                em.onNext(privateDnsMode);
                ConnectivityManager conMan =
                        (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    networkCallback =
                          new ConnectivityManager.NetworkCallback() {
                            // Starts from the value already emitted, so the first callback does
                            // not emit the same mode twice.
                            NetworkInfoProvider.PrivateDnsMode lastPrivateDnsMode = privateDnsMode;
                            @Override
                            public void onLinkPropertiesChanged(Network network,
                                    LinkProperties linkProperties) {
                              NetworkInfoProvider.PrivateDnsMode newDnsMode = networkInfoProvider.getPrivateDnsMode();
                              if (lastPrivateDnsMode != newDnsMode) {
                                lastPrivateDnsMode = newDnsMode;
                                em.onNext(newDnsMode);
                              }
                            }
                          };

                ConnectivityManager.NetworkCallback callback = networkCallback;
                conMan.registerNetworkCallback(new NetworkRequest.Builder().build(), callback);
                em.setCancellation(
                        () -> {
                          if (networkCallback == callback) {
                            networkCallback = null;
                          }
                          try {
                            conMan.unregisterNetworkCallback(callback);
                          } catch (IllegalArgumentException e) {
                            // Already unregistered by stopUpdates.
                          }
                        });
              },
              Emitter.BackpressureMode.LATEST);
    }
    // Below Android 9 the observable never emits and never completes.
    return Observable.never();
  }

  /**
   * Stops monitoring the network for private dns updates.
   *
   * @return An observable that never emits.
   */
  public Observable<NetworkInfoProvider.PrivateDnsMode> stopUpdates() {
    // Does nothing when no subscription has registered a callback. It returns an observable that
    // never emits, so it can be combined with other streams without producing items.
    if (androidVersionUtils.isPieAndAbove() && networkCallback != null) {
      ConnectivityManager conMan =
              (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
      conMan.unregisterNetworkCallback(networkCallback);
      networkCallback = null;
    }

    return Observable.never();
  }
}
