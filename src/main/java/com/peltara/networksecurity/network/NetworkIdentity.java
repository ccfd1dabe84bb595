/*
 * Identifies a network by its connection type and name, and can be passed between Android
 * components as a Parcelable. Equality and hashing use both fields, and a null name is allowed.
 */
package com.peltara.networksecurity.network;

import android.net.ConnectivityManager;
import android.os.Parcel;
import android.os.Parcelable;

import net.jcip.annotations.Immutable;

/**
 * {@code NetworkIdentity} is a parcelable and immutable object to identify a network.
 */
@Immutable
public class NetworkIdentity implements Parcelable {

    public final int networkType;

    /**
     * The networkName of the network, used to uniquely identify the network using name only
     */
    public final String networkName;

    /**
     * Constant representing a VPN connection when it is detected
     */
    public static final String VPN_NETWORK_NAME = "VPN";

    /**
     * Note that the name comes first in the argument list, while the Parcel stores the type first.
     */
    public NetworkIdentity(final String networkname, final int networkType) {
        this.networkType = networkType;
        this.networkName = networkname;
    }

    /**
     * Reads fields in the same order writeToParcel writes them, int then string. Changing either
     * order breaks round-tripping.
     */
    public NetworkIdentity(final Parcel source) {
        networkType = source.readInt();
        networkName = source.readString();
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel contains no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(networkType);
        dest.writeString(networkName);
    }

    /**
     * CREATOR is the field Android looks up to rebuild NetworkIdentity instances from a Parcel.
     */
    public static final Creator<NetworkIdentity> CREATOR = //NOSONAR
            new Creator<NetworkIdentity>() {
                public NetworkIdentity createFromParcel(final Parcel source) {
                    return new NetworkIdentity(source);
                }

                public NetworkIdentity[] newArray(final int size) {
                    return new NetworkIdentity[size];
                }
            };

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof NetworkIdentity)) {
            return false;
        }

        final NetworkIdentity o = (NetworkIdentity) other;

        // Names are compared null-safely, so two identities with the same type and null names are
        // equal.
        return networkType == o.networkType
                && (networkName == null ? o.networkName == null : networkName.equals(o.networkName));
    }

    public String getNetworkName() {
        return networkName;
    }

    public int getNetworkType() {
        return networkType;
    }

    @Override
    public int hashCode() {
        // For example, type 1 with a null name hashes to 31 × 1 + 0 = 31. Equal identities get
        // equal hashes because both fields feed the hash.
        int hashCode = 31 * networkType;
        return hashCode + (networkName == null ? 0 : networkName.hashCode());
    }

    @Override
    public String toString() {
        return "NetworkIdentity{" +
                "mNetworkName='" + networkName + '\'' +
                ", mNetworkType=" + networkType +
                '}';
    }

    /**
     * A dummy NetworkIdentity with an empty network name.
     */
    public static final NetworkIdentity DUMMY_NETWORK_IDENTITY = new NetworkIdentity("", ConnectivityManager.TYPE_DUMMY);
}
