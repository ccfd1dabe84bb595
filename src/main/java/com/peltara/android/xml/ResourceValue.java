package com.peltara.android.xml;

/**
 * A typed value (Res_value): size, data type and 32-bit data.
 */
public final class ResourceValue {
    public static final int TYPE_NULL = 0x00;
    public static final int TYPE_REFERENCE = 0x01;
    public static final int TYPE_STRING = 0x03;
    public static final int TYPE_FLOAT = 0x04;
    public static final int TYPE_INT_DEC = 0x10;
    public static final int TYPE_INT_HEX = 0x11;
    public static final int TYPE_INT_BOOLEAN = 0x12;

    public final ResourceTable table;
    public final StringPool strings;
    public short size;
    public byte dataType;
    public int data;

    public ResourceValue(ResourceTable table, StringPool strings) {
        this.table = table;
        this.strings = strings;
    }

    public ResourceValue(XmlParserContext context) {
        this(context.resourceTable, context.stringPool);
    }

    /** The value as text; a reference is resolved through the resource table when it can be. */
    @Override
    public String toString() {
        switch (dataType) {
            case TYPE_NULL:
                return "";
            case TYPE_REFERENCE:
                ResourceValue target = table == null ? null : table.resolver.resolveValue(data & 0xffffffffL);
                return target != null && target != this ? target.toString() : String.format("@0x%08x", data);
            case TYPE_STRING:
                return strings == null ? null : strings.get(data);
            case TYPE_FLOAT:
                return Float.toString(Float.intBitsToFloat(data));
            case TYPE_INT_DEC:
                return Integer.toString(data);
            case TYPE_INT_BOOLEAN:
                return data != 0 ? "true" : "false";
            default:
                if (dataType >= 0x1c && dataType <= 0x1f) {
                    return String.format("#%08x", data);
                }
                return String.format("0x%08x", data);
        }
    }
}
