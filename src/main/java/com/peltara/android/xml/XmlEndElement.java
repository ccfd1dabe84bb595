/*
 * Reads an end-element node from a binary XML stream: the line number, an optional comment, a
 * namespace index that is skipped, and the element name. String values come from the context's
 * string pool, and an index of -1 marks an absent value.
 */
package com.peltara.android.xml;

import com.peltara.utils.ByteBufferUtils;

import java.io.DataInputStream;
import java.io.IOException;

public final class XmlEndElement extends XmlNode {

    /**
     * Element name (empty if none).
     */
    public String name;

    public final void read(final DataInputStream inputStream) throws IOException {
        lineNumber = ByteBufferUtils.swap(inputStream.readInt());

        final int commentId = ByteBufferUtils.swap(inputStream.readInt());
        // A comment index of -1 leaves comment unset.
        if (commentId != -1) {
            comment = context.stringPool.get(commentId);
        }

        // namespace index is not used
        inputStream.readInt();

        final int nameId = ByteBufferUtils.swap(inputStream.readInt());
        // An absent name becomes an empty string rather than null.
        if (nameId == -1) {
            name = "";
        } else {
            name = context.stringPool.get(nameId);
        }
    }

    /**
     * <p>Constructor for XmlEndElement.</p>
     *
     * @param context a {@link com.peltara.android.xml.XmlParserContext} object.
     */
    public XmlEndElement(XmlParserContext context) {
        super(context);
    }
}
