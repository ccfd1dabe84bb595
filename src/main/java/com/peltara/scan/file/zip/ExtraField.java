package com.peltara.scan.file.zip;

import com.peltara.utils.ByteBufferUtils;
import java.nio.ByteBuffer;

/**
 * A zip extra field: 2-byte tag, 2-byte data size, then the data.
 */
public class ExtraField {
    public final ByteBuffer buffer;

    public ExtraField(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public int getTag() {
        return ByteBufferUtils.readUnsignedShort(buffer, 0);
    }

    public int getDataSize() {
        return ByteBufferUtils.readUnsignedShort(buffer, 2);
    }
}
