package com.peltara.android.xml;

/**
 * A type spec chunk: the configuration flags of each entry of a type.
 */
public final class ResourceMapEntry {
    public int id;
    public int entryCount;
    public int[] flags;
}
