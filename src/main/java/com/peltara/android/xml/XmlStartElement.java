/*
 * Reads a start-element node from a binary XML stream: the line number, an optional comment, the
 * namespace and name indexes, a fixed header holding the attribute count, then that many attribute
 * records. Each record gives namespace, name and raw value indexes plus a typed value. The name
 * index also selects an id from the context's resourceIds, and that id is looked up in the
 * context's resource table to set the attribute's resource. A -1 index makes a name or namespace
 * an empty string.
 */
package com.peltara.android.xml;

import com.peltara.utils.ByteBufferUtils;

import java.io.DataInputStream;
import java.io.IOException;

public final class XmlStartElement extends XmlNode {

    /**
     * Element name (empty if none).
     */
    public String name;

    /**
     * Namespace name (empty if none).
     */
    public String namespace;

    /**
     * Number of attributes.
     */
    public short attrCount;

    /**
     * The element's attributes.
     */
    public XmlAttribute[] attributes;

    public final void read(final DataInputStream byteBufferStream) throws IOException {

        lineNumber = ByteBufferUtils.swap(byteBufferStream.readInt());

        final int commentId = ByteBufferUtils.swap(byteBufferStream.readInt());
        if (commentId != -1) {
            comment = context.stringPool.get(commentId);
        }

        // reading namespace name
        final int namespaceId = ByteBufferUtils.swap(byteBufferStream.readInt());
        // An absent namespace is stored as an empty string, not null.
        if (namespaceId != -1) {
            namespace = context.stringPool.get(namespaceId);
        } else {
            namespace = "";
        }

        // reading element name
        final int nameId = ByteBufferUtils.swap(byteBufferStream.readInt());
        if (nameId != -1) {
            name = context.stringPool.get(nameId);
        } else {
            name = "";
        }

        // unused header fields
        byteBufferStream.readShort();
        byteBufferStream.readShort();

        // The attribute count sits between the skipped header shorts and sizes the attributes
        // array.
        attrCount = ByteBufferUtils.swap(byteBufferStream.readShort());

        byteBufferStream.readShort();
        byteBufferStream.readShort();
        byteBufferStream.readShort();

        // A negative count makes this allocation throw NegativeArraySizeException.
        attributes = new XmlAttribute[attrCount];
        for (int i = 0; i < attrCount; i++) {
            attributes[i] = new XmlAttribute(context);
            XmlAttribute attribute = attributes[i];

            int namespaceIndex = ByteBufferUtils.swap(byteBufferStream.readInt());
            if (namespaceIndex != -1) {
                attribute.namespace = attribute.owner.stringPool.get(namespaceIndex);
            } else {
                attribute.namespace = "";
            }

            int nameIndex = ByteBufferUtils.swap(byteBufferStream.readInt());
            // The name's string pool index is kept as resourceId and is reused below to pick a
            // mapped resource id.
            attribute.resourceId = nameIndex;
            if (nameIndex != -1) {
                attribute.name = attribute.owner.stringPool.get(nameIndex);
            } else {
                attribute.name = "";
            }

            int rawValueIndex = ByteBufferUtils.swap(byteBufferStream.readInt());
            attribute.rawValue = null;
            if (rawValueIndex != -1) {
                // A failed lookup is logged and rawValue stays null, so getValue then describes
                // the typed value.
                try {
                    attribute.rawValue = attribute.owner.stringPool.get(rawValueIndex);
                } catch (Exception e) {
                    XmlAttribute.LOG.error("Exception getting an entry from a string pool", e);
                }
            }

            ResourceValue typedValue = new ResourceValue(attribute.owner);
            attribute.typedValue = typedValue;
            // The typed value size covers the 8 bytes read here, so a size of 8 skips nothing.
            typedValue.size = ByteBufferUtils.swap(byteBufferStream.readShort());
            byteBufferStream.readByte();
            typedValue.dataType = byteBufferStream.readByte();
            typedValue.data = ByteBufferUtils.swap(byteBufferStream.readInt());
            byteBufferStream.skipBytes(typedValue.size - 8);

            // map the attribute name to a resource id, if the context has one for it
            XmlParserContext attributeOwner = attribute.owner;
            int nameStringIndex = attribute.resourceId;
            int[] resourceIds = attributeOwner.resourceIds;
            // A missing array or an out-of-range index maps to 0. For example, name index 5 with
            // three resourceIds gives 0, and getEntry returns empty because it needs an id above
            // 0.
            int mappedId = resourceIds == null || nameStringIndex < 0 || nameStringIndex >= resourceIds.length
                    ? 0 : resourceIds[nameStringIndex];
            attribute.resource = attributeOwner.resourceTable.getEntry((long) mappedId);
        }
    }

    /**
     * <p>Constructor for XmlStartElement.</p>
     *
     * @param context a {@link com.peltara.android.xml.XmlParserContext} object.
     */
    public XmlStartElement(XmlParserContext context) {
        super(context);
    }

}
