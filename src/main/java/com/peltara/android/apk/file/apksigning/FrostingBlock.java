package com.peltara.android.apk.file.apksigning;

import java.nio.ByteBuffer;

/**
 * Play Store frosting block.
 */
public class FrostingBlock extends BlockBuffer {
    public FrostingBlock(ByteBuffer parentBuffer, int position, int length) {
        super(parentBuffer, position, length);
    }
}
