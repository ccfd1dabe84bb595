package com.peltara.file;

import org.apache.tika.mime.MediaType;

/**
 * Media types the scanners tell apart.
 */
public final class MediaTypeValues {
    public static final MediaType APK = MediaType.application("vnd.android.package-archive");
    public static final MediaType ZIP = MediaType.APPLICATION_ZIP;
    public static final MediaType JAR = MediaType.application("java-archive");
    public static final MediaType DEX = MediaType.application("x-dex");
    public static final MediaType MP3 = MediaType.audio("mpeg");
    public static final MediaType MP4 = MediaType.video("mp4");
    public static final MediaType THREEGPP = MediaType.video("3gpp");
    public static final MediaType THREEGPP2 = MediaType.video("3gpp2");
    public static final MediaType ELF_DSO = MediaType.application("x-sharedlib");
    public static final MediaType ELF_EXE = MediaType.application("x-executable");
    public static final MediaType ELF_UNKNOWN = MediaType.application("x-elf");
    public static final MediaType UNKNOWN = MediaType.OCTET_STREAM;

    private MediaTypeValues() {
    }
}
