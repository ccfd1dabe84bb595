package com.peltara.android.xml;

import java.util.HashMap;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A package of a resource table: its types, keys and entries.
 */
public final class ResourcePackage {
    public static final Logger LOG = LoggerFactory.getLogger(ResourcePackage.class);

    public final ResourceTable table;
    public final ChunkHeader header;
    public final StringPool valueStrings;
    public int id;
    public String name;
    public int lastPublicType;
    public int lastPublicKey;
    public StringPool typeStrings;
    public StringPool keyStrings;
    public HashMap<Integer, ResourceMapEntry> mapEntries = new HashMap<>();
    public HashMap<Integer, List<ResourceTypeSpec>> typesById = new HashMap<>();
    public HashMap<String, List<ResourceTypeSpec>> typesByName = new HashMap<>();

    public ResourcePackage(ResourceTable table, ChunkHeader header, StringPool valueStrings) {
        this.table = table;
        this.header = header;
        this.valueStrings = valueStrings;
    }
}
