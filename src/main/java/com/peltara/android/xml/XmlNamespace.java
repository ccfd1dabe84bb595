/*
 * Reads a namespace node from a binary XML stream: the line number, an optional comment, then the
 * prefix and the URI as string pool indexes. An index of -1 marks an absent value.
 */
package com.peltara.android.xml;

import com.peltara.utils.ByteBufferUtils;

import java.io.DataInputStream;
import java.io.IOException;

public final class XmlNamespace extends XmlNode {

    /**
     * Namespace prefix (empty if none).
     */
    public String prefix;

    /**
     * Namespace URI name (empty if none).
     */
    public String uri;

    public final void read(final DataInputStream inputStream) throws IOException {
        lineNumber = ByteBufferUtils.swap(inputStream.readInt());

        final int commentId = ByteBufferUtils.swap(inputStream.readInt());
        // A comment index of -1 leaves comment unset.
        if (commentId != -1) {
            comment = context.stringPool.get(commentId);
        }

        final int prefixId = ByteBufferUtils.swap(inputStream.readInt());
        // An absent prefix or URI is stored as an empty string, never null.
        if (prefixId == -1) {
            prefix = "";
        } else {
            prefix = context.stringPool.get(prefixId);
        }

        final int uriId = ByteBufferUtils.swap(inputStream.readInt());
        if (uriId == -1) {
            uri = "";
        } else {
            uri = context.stringPool.get(uriId);
        }
    }

    /**
     * <p>Constructor for XmlNamespace.</p>
     *
     * @param context a {@link com.peltara.android.xml.XmlParserContext} object.
     */
    public XmlNamespace(XmlParserContext context) {
        super(context);
    }
}
