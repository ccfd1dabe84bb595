package com.peltara.android.xml;

import java.util.HashMap;
import java.util.Locale;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The entries of one resource type for one configuration.
 */
public final class ResourceTypeSpec {
    public static final Logger LOG = LoggerFactory.getLogger(ResourceTypeSpec.class);

    public final ResourceTable table;
    public final StringPool keyStrings;
    public final StringPool valueStrings;
    public int id;
    public int flags;
    public int entryCount;
    public int entriesStart;
    public short language;
    public short country;
    public short density;
    public HashMap<Integer, ResourceEntry> entries = new HashMap<>();
    public HashMap<String, Integer> entryIndexByName = new HashMap<>();

    public ResourceTypeSpec(ResourceTable table, StringPool keyStrings, StringPool valueStrings) {
        this.table = table;
        this.keyStrings = keyStrings;
        this.valueStrings = valueStrings;
    }

    /** The configuration's locale; the root locale when it names none. */
    public Locale getLocale() {
        if (language == 0) {
            return Locale.ROOT;
        }
        return new Locale(code(language), country == 0 ? "" : code(country));
    }

    private static String code(short packed) {
        return new String(new char[] {(char) (packed & 0xff), (char) ((packed >> 8) & 0xff)});
    }
}
