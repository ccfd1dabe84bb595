package com.peltara.safebrowsingcore.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;

import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.androidcommons.network.ActiveNetworkInfo;
import com.peltara.androidcommons.network.NetworkInfoProvider;
import com.peltara.androidcommons.util.AndroidVersionUtils;
import com.peltara.androidcommons.util.IPUtils;
import com.peltara.commonclient.factories.IntentFilterFactory;
import com.peltara.commonplatform.Components;
import com.peltara.safebrowsingcore.ActiveNetworkListener;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.util.List;

/**
 * {@link NetworkChangeMonitor} is responsible for registering {@link ActiveNetworkListener} for
 * monitoring network change. It calls onActiveNetworkChange() with latest {@link
 * ActiveNetworkInfo} snapshot
 */
public final class NetworkChangeMonitor {
  public static final Logger logger = LoggerFactory.getLogger(NetworkChangeMonitor.class);
  /**
   * System broadcast action strings matched in onReceive and added to the filter.
   */
  private static final String ESERE_ACTION_CONNECTIVITY_CHANGE =
      "android.net.conn.CONNECTIVITY_CHANGE";
  private static final String ESERE_ACTION_PROXY_CHANGE = "android.intent.action.PROXY_CHANGE";
  public final Context context;
  public final IntentFilterFactory intentFilterFactory;
  public final NetworkInfoProvider networkInfoProvider;
  public final IPUtils ipUtils;
  /**
   * Null until registerListener runs. Each call unregisters the previous receiver before
   * replacing it.
   */
  public BroadcastReceiver receiver;
  public final AndroidVersionUtils androidVersionUtils;
  /**
   * Set only on Android 9 and above, by registerListener.
   */
  public ConnectivityManager.NetworkCallback networkCallback;

  /**
   * Create a NetworkChangeMonitor with default dependencies
   * @param context The Android context to use
   */
  public NetworkChangeMonitor(Context context) {
    this(
        context.getApplicationContext(),
        new IntentFilterFactory(),
        Components.from(AndroidCommonsComponent.class).networkInfoProvider(),
        new IPUtils(),
        Components.from(AndroidCommonsComponent.class).androidVersionUtils());
  }

  public NetworkChangeMonitor(
      Context context,
      IntentFilterFactory intentFilterFactory,
      NetworkInfoProvider networkInfoProvider,
      IPUtils ipUtils,
      AndroidVersionUtils androidVersionUtils) {
    // Holds the application context so that a passed-in Activity is not kept alive by this
    // monitor.
    this.context = context.getApplicationContext();
    this.intentFilterFactory = intentFilterFactory;
    this.networkInfoProvider = networkInfoProvider;
    this.ipUtils = ipUtils;
    this.androidVersionUtils = androidVersionUtils;
  }

  /**
   * Builds a fresh snapshot on each call. The address lists are fetched once, so the counters are
   * computed from the same lists that are reported.
   */
  public ActiveNetworkInfo getActiveNetworkInfo() {
    NetworkInfoProvider.PrivateDnsMode prvDnsMode = NetworkInfoProvider.PrivateDnsMode.OFF;
    List<Inet4Address> ipv4Addresses = networkInfoProvider.getIpv4Addresses();
    List<Inet6Address> ipv6Addresses = networkInfoProvider.getIpv6Addresses();
    if (androidVersionUtils.isPieAndAbove()) {
      // The private DNS mode is only queried on Android 9 and above; otherwise it stays off.
      prvDnsMode = networkInfoProvider.getPrivateDnsMode();
    }
    ActiveNetworkInfo.Builder builder =
        ActiveNetworkInfo.builder()
            .ipv4Addresses(ipv4Addresses)
            .ipv6Addresses(ipv6Addresses)
            .dnsServers(networkInfoProvider.getDnsServerNames())
            .networkType(networkInfoProvider.getActiveNetworkType())
            .hasProxy(networkInfoProvider.hasProxy())
            .ipv4AddressTypeCounter(ipUtils.getIpv4AddressTypeCounter(ipv4Addresses))
            .ipv6AddressTypeCounter(ipUtils.getIpv6AddressTypeCounter(ipv6Addresses))
            .connected(networkInfoProvider.isNetworkConnected())
            .privateDnsMode(prvDnsMode);

    return builder.build();
  }

  /**
   * Registers a listener for network changes that will notify the given listener
   *
   * @param listener The ActiveNetworkListener that will be notified
   */
  public void registerListener(ActiveNetworkListener listener) {
    unregister();
    // On Android 9 and above, private DNS mode changes are watched through a network callback
    if (androidVersionUtils.isPieAndAbove()) {
      ConnectivityManager conMan =
          (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
      networkCallback =
          new ConnectivityManager.NetworkCallback() {
            // Seeded with the mode at registration time, so the first link change that leaves the
            // mode unchanged does not notify the listener.
            NetworkInfoProvider.PrivateDnsMode lastPrivateDnsMode =
                networkInfoProviderOf(NetworkChangeMonitor.this).getPrivateDnsMode();
            @Override
            public void onLinkPropertiesChanged(Network network,
                LinkProperties linkProperties) {
              NetworkInfoProvider.PrivateDnsMode newDnsMode = networkInfoProvider.getPrivateDnsMode();
              // Link-property changes that keep the same private DNS mode are ignored. Only a mode
              // change triggers a snapshot.
              if (lastPrivateDnsMode != newDnsMode) {
                lastPrivateDnsMode = newDnsMode;
                listener.onActiveNetworkChange(getActiveNetworkInfo());
              }
            }
          };
      // A request built with no extra criteria, so link changes on any network matching the
      // default capabilities reach the callback.
      conMan.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
    }

    // Both actions lead to the same full snapshot being sent. A null action is ignored.
    receiver =
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null
                && intent.getAction().equals(ESERE_ACTION_CONNECTIVITY_CHANGE)) {
              listener.onActiveNetworkChange(getActiveNetworkInfo());
            }
            // ESERE_ACTION_PROXY_CHANGE
            if (intent.getAction() != null
                && intent.getAction().equals(ESERE_ACTION_PROXY_CHANGE)) {
              listener.onActiveNetworkChange(getActiveNetworkInfo());
            }
          }
        };

    IntentFilter filter = intentFilterFactory.create();
    filter.addAction(ESERE_ACTION_CONNECTIVITY_CHANGE);
    filter.addAction(ESERE_ACTION_PROXY_CHANGE);

    // From Android 13 on, the receiver is registered with an explicit export flag
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    } else {
        context.registerReceiver(receiver, filter);
    }

  }

  // Gives the anonymous network callback access to the provider
  public static NetworkInfoProvider networkInfoProviderOf(NetworkChangeMonitor ncm) {
    return ncm.networkInfoProvider;
  }

  /** Unregisters from any sources we have registered for network change callbacks. */
  public void unregister() {
    // Skips the callback when none was registered. The callback field is cleared afterwards, so a
    // second call skips it.
    if(androidVersionUtils.isPieAndAbove() && networkCallback != null) {
      ConnectivityManager conMan =
              (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
      conMan.unregisterNetworkCallback(networkCallback);
      networkCallback = null;
    }
    if (receiver != null) {
      try {
        context.unregisterReceiver(receiver);
      } catch (IllegalArgumentException e) {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for example on a repeated unregister. It is logged instead of propagated.
        logger.warn("{} Error while unregistering network receiver : {}", "[NetworkChangeProvider]", e);
      }
    }
  }
}
