package com.peltara.android.xml;

import java.util.HashMap;

/**
 * A resource entry: a single value, or a map of values (a complex entry such as an attribute).
 */
public final class ResourceEntry {
    public final ResourceTable table;
    public final StringPool keyStrings;
    public final StringPool valueStrings;
    public String name;
    public ResourceValue value;
    public HashMap<Integer, ResourceValue> mapValues;

    public ResourceEntry(ResourceTable table, StringPool keyStrings, StringPool valueStrings) {
        this.table = table;
        this.keyStrings = keyStrings;
        this.valueStrings = valueStrings;
    }

    public boolean isComplex() {
        return mapValues != null;
    }
}
