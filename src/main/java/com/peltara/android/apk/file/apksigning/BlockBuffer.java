package com.peltara.android.apk.file.apksigning;

import com.peltara.io.BufferRegion;

import java.nio.ByteBuffer;

/**
 * View over length bytes of a parent buffer, starting at position. Block IDs without their own
 * subclass are stored as this type.
 */
public class BlockBuffer extends BufferRegion
{
    /**
     * Constructs a BlockBuffer covering {@code length} bytes of {@code parentBuffer},
     * starting at {@code position}.
     *
     * @param parentBuffer buffer holding the block
     * @param position     start of the block in {@code parentBuffer}
     * @param length       length of the block
     */
    public BlockBuffer(ByteBuffer parentBuffer, int position, int length)
    {
        super(parentBuffer, position, length);
    }

}
