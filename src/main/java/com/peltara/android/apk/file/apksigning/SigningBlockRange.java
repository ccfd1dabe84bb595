package com.peltara.android.apk.file.apksigning;

/**
 * Where the APK signing block, the central directory and the end-of-central-directory record lie.
 */
public class SigningBlockRange {
    public final long blockStart;
    public final long blockEnd;
    public final long centralDirectoryOffset;
    public final int endOfCentralDirectorySize;

    public SigningBlockRange(long blockStart, long blockEnd, long centralDirectoryOffset, int endOfCentralDirectorySize) {
        this.blockStart = blockStart;
        this.blockEnd = blockEnd;
        this.centralDirectoryOffset = centralDirectoryOffset;
        this.endOfCentralDirectorySize = endOfCentralDirectorySize;
    }
}
