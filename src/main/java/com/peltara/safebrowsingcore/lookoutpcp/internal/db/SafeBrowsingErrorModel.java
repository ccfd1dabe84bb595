/*
 * Represents one recorded safe browsing error as an immutable value: its type, detail, hostname,
 * IP, occurrence count and encrypted DNS URL, exposed through the SafeBrowsingErrorBase getters.
 * equals compares against any SafeBrowsingErrorBase through those getters, so an instance can
 * match other implementations. hashCode mixes the same six fields, so equal values hash alike.
 * SafeBrowsingErrorTable builds these from rows and writes them back.
 */
package com.peltara.safebrowsingcore.lookoutpcp.internal.db;

import metrics.SafeBrowsingErrorType;

public final class SafeBrowsingErrorModel extends SafeBrowsingErrorBase {
    public final SafeBrowsingErrorType type;
    public final String detail;
    public final String hostname;
    public final String ip;
    public final int count2;
    public final String encryptedDnsUrl;

    /**
     * Stores the arguments as given. The string fields may be null, but type must not be, because
     * equals and hashCode call methods on it.
     */
    public SafeBrowsingErrorModel(SafeBrowsingErrorType type, String detail, String hostname, String ip, int count, String encryptedDnsUrl) {
        this.type = type;
        this.detail = detail;
        this.hostname = hostname;
        this.ip = ip;
        this.count2 = count;
        this.encryptedDnsUrl = encryptedDnsUrl;
    }

    @Override
    public SafeBrowsingErrorType getType() {
        return type;
    }

    @Override
    public String getDetail() {
        return detail;
    }

    @Override
    public String getHostname() {
        return hostname;
    }

    @Override
    public String getIp() {
        return ip;
    }

    @Override
    public int getCount() {
        return count2;
    }

    @Override
    public String getEncryptedDnsUrl() {
        return encryptedDnsUrl;
    }

    /**
     * Labels the count2 field as count in the output.
     */
    public String toString() {
        return "SafeBrowsingErrorModel{type=" + this.type + ", detail=" + this.detail + ", hostname=" + this.hostname + ", ip=" + this.ip + ", count=" + this.count2 + ", encryptedDnsUrl=" + this.encryptedDnsUrl + "}";
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof com.peltara.safebrowsingcore.lookoutpcp.internal.db.SafeBrowsingErrorBase)) {
            return false;
        } else {
            SafeBrowsingErrorBase that = (SafeBrowsingErrorBase)o;
            // Each nullable string matches when both sides are null or both are equal, so a null
            // detail never matches an empty one.
            if (this.type.equals(that.getType()) && (this.detail == null ? that.getDetail() == null : this.detail.equals(that.getDetail())) && (this.hostname == null ? that.getHostname() == null : this.hostname.equals(that.getHostname())) && (this.ip == null ? that.getIp() == null : this.ip.equals(that.getIp())) && this.count2 == that.getCount()) {
                String ownUrl = this.encryptedDnsUrl;
                String otherUrl = that.getEncryptedDnsUrl();
                if (ownUrl == null) {
                    if (otherUrl == null) {
                        return true;
                    }
                } else if (ownUrl.equals(otherUrl)) {
                    return true;
                }

                return false;
            } else {
                return false;
            }
        }
    }

    /**
     * Each step multiplies by 1000003, with int overflow wrapping, and XORs in the next field,
     * with null strings counting as 0. The first step turns 1 into 1000003 before the type hash is
     * mixed in.
     */
    public int hashCode() {
        int h = 1;
        h *= 1000003;
        h ^= this.type.hashCode();
        h *= 1000003;
        h ^= this.detail == null ? 0 : this.detail.hashCode();
        h *= 1000003;
        h ^= this.hostname == null ? 0 : this.hostname.hashCode();
        h *= 1000003;
        h ^= this.ip == null ? 0 : this.ip.hashCode();
        h *= 1000003;
        h ^= this.count2;
        h *= 1000003;
        h ^= this.encryptedDnsUrl == null ? 0 : this.encryptedDnsUrl.hashCode();
        return h;
    }
}
