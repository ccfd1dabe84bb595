package com.peltara.networksecurity.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import com.peltara.androidcommons.util.AndroidVersionUtils;
import com.peltara.bluffdale.enums.NetworkConnectionType;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses must supply the name and connection type. BSSID and network id fall back to "" and
 * INVALID_NETWORK_ID.
 */
public abstract class NetworkInfoReader {

    public static final Logger logger = LoggerFactory.getLogger(NetworkInfoReader.class.getName());

    /**
     * A network id of -1 is invalid in the Android APIs, so we'll use the same.
     */
    static final int INVALID_NETWORK_ID = -1;

    public final ConnectivityManager connectivityManager;
    public final AndroidVersionUtils versionUtils;

    public NetworkInfoReader(Context context) {
        this((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE), new AndroidVersionUtils());
    }

    public NetworkInfoReader(ConnectivityManager connectivityManager, AndroidVersionUtils versionUtils) {
        this.versionUtils = versionUtils;
        this.connectivityManager = connectivityManager;
    }

    /**
     * Returns the network name
     *
     * @return the network name
     */
    public abstract String getNetworkName();

    /**
     * Returns the network connection type
     *
     * @return the network connection type
     */
    public abstract NetworkConnectionType getNetworkConnectionType();

    /**
     * Returns the network bssid
     *
     * @return the network bssid, the empty string "" by default
     */
    public String getWifiBssid() {
        return "";
    }

    /**
     * Returns the network id.
     *
     * @return an id for the network, INVALID_NETWORK_ID by default
     */
    public int getNetworkId() {
        return INVALID_NETWORK_ID;
    }

    /**
     * Returns the ip addresses of the DNS servers of the current network.
     *
     * @return a list of ip addresses of dns servers
     */
    public final ArrayList<String> getDnsServers() throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // Never returns null. An empty list means no DNS servers were found.
        final ArrayList<String> dnsServers = new ArrayList<>();
        List<InetAddress> dnsServers2 = null;

        // From Lollipop on, servers come from ConnectivityManager. Older platforms use reflection,
        // which is where the declared checked exceptions come from.
        if (versionUtils.isVersionAndAbove(Build.VERSION_CODES.LOLLIPOP)) {
            logger.trace("This platform supports 5.x ");

            // use the DNS servers of the first connected network that has link properties
            final Network networks[] = connectivityManager.getAllNetworks();

            if (networks != null) {
                // Only the first connected network with link properties is used, even if it lists
                // no DNS servers.
                for (Network n : networks) {
                    NetworkInfo info = connectivityManager.getNetworkInfo(n);
                    if (info != null && info.isConnected()) {
                        LinkProperties linkProperties = connectivityManager.getLinkProperties(n);
                        if (linkProperties != null) {
                            dnsServers2 = linkProperties.getDnsServers();
                            break;
                        }
                    }
                }
            }

            if (dnsServers2 != null && dnsServers2.size() > 0) {
                for (final InetAddress address: dnsServers2 ) {
                    dnsServers.add(address.getHostAddress());
                }
            }
        } else {
            logger.trace("This platform is older than 5.x ");

            // Read the DNS servers from the system properties via reflection
            final Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            // SystemProperties.get is static, so it is invoked with a null receiver.
            final Method getMethod = systemProperties.getMethod("get", String.class);

            final String[] systemPropertyNames = {
                    "net.dns1",
                    "net.dns2",
                    "net.dns3",
                    "net.dns4"
            };

            // Yields at most four entries and skips null or empty values. For example, net.dns1
            // set with the rest empty gives one address.
            for (String systemPropertyName : systemPropertyNames) {
                String dnsServer = (String) getMethod.invoke(null, systemPropertyName);

                if (!StringUtils.isEmpty(dnsServer)) {
                    dnsServers.add(dnsServer);
                }
            }
        }
        return dnsServers;
    }
}
