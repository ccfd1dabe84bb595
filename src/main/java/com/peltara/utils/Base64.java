package com.peltara.utils;

public final class Base64 {
    public static final int DEFAULT = 0;

    private Base64() {
    }

    /** Decodes base64 text; line breaks and other whitespace are ignored. The flags are not used. */
    public static byte[] decode(String text, int flags) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
