package com.peltara.android.apk.file.apksigning;

import java.nio.ByteBuffer;

/**
 * APK Signature Scheme v3 (and v3.1) block.
 */
public class SignatureSchemeV3Block extends BlockBuffer {
    public SignatureSchemeV3Block(ByteBuffer parentBuffer, int position, int length) {
        super(parentBuffer, position, length);
    }
}
