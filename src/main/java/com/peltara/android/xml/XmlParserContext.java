package com.peltara.android.xml;

import com.peltara.utils.BinaryInputStream;
import com.peltara.utils.ByteBufferStream;
import com.peltara.utils.ByteBufferUtils;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

/**
 * State of one binary XML document parse (string pool, attribute resource ids, resource table),
 * and the parse itself.
 */
public final class XmlParserContext {
    public static final int RES_XML_TYPE = 0x0003;
    public static final int RES_STRING_POOL_TYPE = 0x0001;
    public static final int RES_XML_RESOURCE_MAP_TYPE = 0x0180;
    public static final int RES_XML_START_NAMESPACE_TYPE = 0x0100;
    public static final int RES_XML_END_NAMESPACE_TYPE = 0x0101;
    public static final int RES_XML_START_ELEMENT_TYPE = 0x0102;
    public static final int RES_XML_END_ELEMENT_TYPE = 0x0103;

    public StringPool stringPool;
    public int[] resourceIds;
    public final ResourceTable resourceTable;

    public XmlParserContext(ResourceTable resourceTable) {
        this.resourceTable = resourceTable;
    }

    /**
     * Reads a binary XML document and hands each namespace and element node to the visitor, in
     * document order.
     *
     * @throws XmlException if the stream is not binary XML
     */
    public void parse(InputStream in, Consumer<XmlNode> visitor) throws IOException {
        BinaryInputStream stream = new BinaryInputStream(in);
        ChunkHeader document = new ChunkHeader();
        document.read(stream);
        if (document.type != RES_XML_TYPE) {
            throw new XmlException("Not a binary XML document: " + document);
        }
        while (true) {
            ChunkHeader chunk = new ChunkHeader();
            try {
                chunk.read(stream);
            } catch (EOFException e) {
                return;
            }
            if (chunk.size < 8) {
                throw new XmlException("Invalid chunk: " + chunk);
            }
            ByteBufferStream body = new ByteBufferStream(stream);
            XmlNode node = null;
            switch (chunk.type) {
                case RES_STRING_POOL_TYPE:
                    stringPool = new StringPool(chunk);
                    stringPool.read(body);
                    break;
                case RES_XML_RESOURCE_MAP_TYPE:
                    resourceIds = new int[(chunk.size - 8) / 4];
                    for (int i = 0; i < resourceIds.length; i++) {
                        resourceIds[i] = ByteBufferUtils.swap(body.readInt());
                    }
                    break;
                case RES_XML_START_NAMESPACE_TYPE:
                case RES_XML_END_NAMESPACE_TYPE:
                    XmlNamespace ns = new XmlNamespace(this);
                    ns.read(body.dataStream);
                    node = ns;
                    break;
                case RES_XML_START_ELEMENT_TYPE:
                    XmlStartElement start = new XmlStartElement(this);
                    start.read(body.dataStream);
                    node = start;
                    break;
                case RES_XML_END_ELEMENT_TYPE:
                    XmlEndElement end = new XmlEndElement(this);
                    end.read(body.dataStream);
                    node = end;
                    break;
                default:
                    break;
            }
            body.skipBytes(chunk.size - 8 - (int) body.countingStream.getCount());
            if (node != null) {
                visitor.accept(node);
            }
        }
    }
}
