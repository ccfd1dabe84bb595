package com.peltara.utils;

import java.util.Random;

/**
 * Cyclic-polynomial rolling hash over a fixed window. Sliding one byte is
 * {@code rotl(value, 1) ^ outTable[leaving] ^ inTable[entering]}.
 */
public final class RollingHash {
    public static final int[] inTable = new int[256];

    static {
        Random random = new Random(0x5eed);
        for (int i = 0; i < 256; i++) {
            inTable[i] = random.nextInt();
        }
    }

    public final int window;
    public final int[] outTable = new int[256];
    public int value;

    public RollingHash(int window) {
        this.window = window;
        for (int i = 0; i < 256; i++) {
            outTable[i] = Integer.rotateLeft(inTable[i], window);
        }
    }

    /** Hashes the window that starts at offset. */
    public int compute(byte[] bytes, int offset) {
        int h = 0;
        for (int i = 0; i < window; i++) {
            h = Integer.rotateLeft(h, 1) ^ inTable[bytes[offset + i] & 255];
        }
        value = h;
        return h;
    }
}
