package com.peltara.androidcrypt;

/**
 * Alias of a key in the Android key store, and the subject of its certificate.
 */
public class KeyInfo {
    public final String alias;
    public final String organizationalUnit;
    public final String commonName;

    public KeyInfo(String alias, String organizationalUnit, String commonName) {
        this.alias = alias;
        this.organizationalUnit = organizationalUnit;
        this.commonName = commonName;
    }

    public String getAlias() {
        return alias;
    }
}
