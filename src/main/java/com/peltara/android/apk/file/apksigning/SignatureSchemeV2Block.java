package com.peltara.android.apk.file.apksigning;

import java.nio.ByteBuffer;

/**
 * APK Signature Scheme v2 block.
 */
public class SignatureSchemeV2Block extends BlockBuffer {
    public SignatureSchemeV2Block(ByteBuffer parentBuffer, int position, int length) {
        super(parentBuffer, position, length);
    }
}
