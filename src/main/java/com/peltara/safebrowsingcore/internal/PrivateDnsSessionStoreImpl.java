package com.peltara.safebrowsingcore.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.peltara.androidcommons.AndroidCommonsComponent;
import com.peltara.androidcommons.network.NetworkInfoProvider;
import com.peltara.commonplatform.Components;
import com.peltara.safebrowsingcore.PrivateDnsSessionStore;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;
import com.peltara.vpncore.Prefs;

import java.util.ArrayList;

public final class PrivateDnsSessionStoreImpl implements PrivateDnsSessionStore {

  public static final Logger logger = LoggerFactory.getLogger(PrivateDnsSessionStoreImpl.class);
  /**
   * Preference key that holds the whole session list as one string.
   */
  private static final String PRVDNS_SESSION_CHUNKS_PREF = "PrivateDnsSessions";

  public final SharedPreferences prefs;
  public final NetworkInfoProvider networkInfoProvider;

  public PrivateDnsSessionStoreImpl() {
    this(
            Components.from(AndroidCommonsComponent.class).context().
                    getSharedPreferences("SafeBrowsing", Context.MODE_PRIVATE),
            Components.from(AndroidCommonsComponent.class).networkInfoProvider());
  }

  public PrivateDnsSessionStoreImpl(
          @Prefs SharedPreferences prefs,
          NetworkInfoProvider networkInfoProvider) {
    this.prefs = prefs;
    this.networkInfoProvider = networkInfoProvider;
  }


  /**
   * Parse the stored pref string: comma separated entries of the format
   *
   *   PrivateDnsMode & PrivateDnsServerName
   *
   * where an underscore stands for a missing server name.
   **/
  public ArrayList<Pair<NetworkInfoProvider.PrivateDnsMode,String>> getSessions() {
    // Example: "OFF&_,STRICT&host" gives [(OFF, ""), (STRICT, "host")]. A server name containing
    // ',' or '&' cannot round-trip: the entry splits into the wrong parts and is dropped.
    ArrayList<Pair<NetworkInfoProvider.PrivateDnsMode,String>> chunks =
            new ArrayList<>();
    String dnsSess = prefs.getString(PRVDNS_SESSION_CHUNKS_PREF, "");
    if (dnsSess == null || dnsSess.isEmpty()) {
      return chunks;
    }

    // split drops trailing empty strings. Empty entries from ",," are skipped below.
    String [] serializedChunks = dnsSess.split(",");
    for (String entry: serializedChunks) {
      if(entry.isEmpty()) {
        continue;
      }
      String [] modeAndServerSplit = entry.split("&");
      // if we could not split the entry then ignore.
      if (modeAndServerSplit.length != 2) {
        continue;
      }
      try {
        // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name. That
        // is caught below and only that entry is dropped.
        NetworkInfoProvider.PrivateDnsMode mode = NetworkInfoProvider.PrivateDnsMode.valueOf(modeAndServerSplit[0]);
        // empty is not allowed, underscore is the catch all for no server.
        if (modeAndServerSplit[1].isEmpty()) {
          logger.error("PrivateDnsSessionStatsMalformed servername entry");
          continue;
        }
        // the underscore placeholder is returned as an empty server name.
        String server;
        if(modeAndServerSplit[1].equals("_")) {
          server = "";
        } else {
          server = modeAndServerSplit[1];
        }
        chunks.add(new Pair<>(mode, server));
      } catch (IllegalArgumentException e) {
        logger.error("PrivateDnsSessionStatsInvalid PrivateDnsMode read {}", e.getMessage());
      }
    }
    return chunks;
  }

  @Override
  public void addSession(NetworkInfoProvider.PrivateDnsMode privateDnsMode) {
    // Appends one entry to the existing list. Earlier entries are never rewritten.
    String dnsSess = prefs.getString(PRVDNS_SESSION_CHUNKS_PREF, "");
    StringBuilder sb = new StringBuilder();
    if (dnsSess != null){
      if (!dnsSess.isEmpty()) {
        // create the csv portion
        sb.append(dnsSess);
        sb.append(",");
      }
    }
    // create the portion that will be the addition
    // if the network info provider does not expose the server name
    // then the underscore will be used in place.
    sb.append(privateDnsMode.name());
    sb.append("&");
    // Only STRICT records a server name. Other modes always store "_".
    if (privateDnsMode == NetworkInfoProvider.PrivateDnsMode.STRICT) {
      String dnsServerName = this.networkInfoProvider.getPrivateDnsServerName();
      if (dnsServerName.isEmpty()) {
        dnsServerName = "_";
      }
      sb.append(dnsServerName);
    } else {
      sb.append("_");
    }
    dnsSess = sb.toString();
    // apply writes to disk asynchronously but updates the in-memory value at once, so an immediate
    // getSessions sees the new entry.
    prefs.edit().putString(PRVDNS_SESSION_CHUNKS_PREF, dnsSess).apply();
  }

  @Override
  public void clearSessions() {
    // Because apply updates memory immediately, the addSession call below reads an empty value.
    // The list then holds exactly one entry, for the current mode.
    prefs.edit().remove(PRVDNS_SESSION_CHUNKS_PREF).apply();
    // add a new session
    this.addSession(networkInfoProvider.getPrivateDnsMode());
  }
}
