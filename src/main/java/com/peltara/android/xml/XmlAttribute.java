/*
 * Holds one attribute of a binary XML start element, filled in by XmlStartElement.read. getValue
 * returns the raw string when there is one. Otherwise, if the attribute name resolved to a complex
 * resource entry, it formats the typed value as an enum name or as flag names. It does this by
 * matching the entry's map values and looking the matching keys up in the owner's resource table.
 * Anything else falls back to the typed value's toString.
 */
package com.peltara.android.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class XmlAttribute {

    public static final Logger LOG = LoggerFactory.getLogger(XmlAttribute.class);

    /**
     * Parser context.
     */
    public final XmlParserContext owner;

    /**
     * Namespace name (empty if none).
     */
    public String namespace;

    /**
     * String pool index of the attribute name.
     */
    public int resourceId;

    /**
     * Attribute value as a literal value (null if none).
     */
    public String rawValue;

    /**
     * Attribute value as a typed value.
     */
    public ResourceValue typedValue;

    /**
     * Attribute name as a string (empty if none).
     */
    public String name;

    /**
     * Resource entry resolved for the attribute name.
     */
    public Optional<ResourceEntry> resource;

    public XmlAttribute(XmlParserContext owner) {
        this.owner = owner;
    }

    /**
     * For example, with no raw value, a complex entry and a format value whose data has bit
     * 0x10000 set, the result is the name of the enum constant whose data equals typedValue.data.
     */
    public final String getValue() {
        return rawValue != null
                ? rawValue
                : resource.filter(ResourceEntry::isComplex)
                .flatMap(this::getTypeDescription)
                .orElseGet(() -> typedValue.toString());
    }

    /**
     * The format is read from the map value stored under key 16777216. If there is none, the
     * Optional is empty and getValue falls back to typedValue.toString.
     */
    private Optional<String> getTypeDescription(ResourceEntry entry) {
        return Optional.ofNullable(entry.mapValues.get(16777216))
                .map(resourceValue -> formatTypedValue(entry, resourceValue));
    }

    /**
     * The flags bit is tested before the enum bit, so data with both set is formatted as flags.
     * The attribute's own typedValue is formatted, not resourceValue.
     */
    private String formatTypedValue(ResourceEntry entry, ResourceValue resourceValue) {
        String result = "";
        if ((resourceValue.data & 0x20000) == 0x20000) {
            result = describeFlags(entry, typedValue);
        } else if ((resourceValue.data & 0x10000) == 0x10000) {
            result = describeEnum(entry, typedValue);
        } else {
            result = typedValue.toString();
        }
        return result;
    }

    /**
     * mapValues is a HashMap, so when several constants share the value, the name returned depends
     * on iteration order. A match whose key has no table entry is passed over, and the loop keeps
     * looking.
     */
    private String describeEnum(ResourceEntry entry, ResourceValue resourceValue) {
        for (Map.Entry<Integer, ResourceValue> resourceMapEntry : entry.mapValues.entrySet()) {
            if (ResourceTable.isValidPackageId(resourceMapEntry.getKey())) {
                if (resourceValue.data == resourceMapEntry.getValue().data) {
                    Optional<ResourceEntry> resourceEntry =
                            owner.resourceTable.getEntry(resourceMapEntry.getKey());
                    if (resourceEntry.isPresent()) {
                        return resourceEntry.get().name;
                    }
                }
            }
        }
        return String.format("ENUM[id=%s,value=%d]", entry.name, resourceValue.data);
    }

    /**
     * Key 16777216 fails isValidPackageId, so the format value never counts as a flag. For data
     * 0x5 with flags a=0x1, b=0x4 and c=0x2, the result joins a and b with "|", in HashMap order.
     * Data 0 returns the name of a zero-valued flag, or "" if there is none.
     */
    public final String describeFlags(ResourceEntry entry, ResourceValue resourceValue) {
        String result;
        if (resourceValue.data == 0) {
            for (Map.Entry<Integer, ResourceValue> resourceMapEntry : entry.mapValues.entrySet()) {
                if (ResourceTable.isValidPackageId(resourceMapEntry.getKey())) {
                    if (resourceMapEntry.getValue().data == 0) {
                        Optional<ResourceEntry> resourceEntry =
                                owner.resourceTable.getEntry(resourceMapEntry.getKey());
                        if (resourceEntry.isPresent()) {
                            return resourceEntry.get().name;
                        }
                    }
                }
            }
            result = "";
        } else {
            List<String> resultEntryNames = new ArrayList<>();
            for (Map.Entry<Integer, ResourceValue> resourceMapEntry : entry.mapValues.entrySet()) {
                ResourceValue entryValue = resourceMapEntry.getValue();
                long maskedResourceId = entryValue.data;
                if (ResourceTable.isValidPackageId(resourceMapEntry.getKey())
                        && maskedResourceId != 0
                        && (resourceValue.data & maskedResourceId) == maskedResourceId) {
                    owner.resourceTable.getEntry(resourceMapEntry.getKey())
                            .ifPresent(re -> addEntryName(resultEntryNames, re));
                }
            }
            result = StringUtils.join(resultEntryNames, "|");
        }
        return result;
    }

    public static void addEntryName(List<String> resultEntryNames, ResourceEntry resourceEntry) {
        resultEntryNames.add(resourceEntry.name);
    }
}
