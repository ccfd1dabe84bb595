package com.peltara.android.apk.manifest;

/**
 * A &lt;meta-data&gt; element of the manifest.
 */
public class MetaDataEntry {
    public final String name;
    public final String value;

    public MetaDataEntry(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
