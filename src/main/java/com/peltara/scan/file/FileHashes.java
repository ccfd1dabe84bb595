package com.peltara.scan.file;

/**
 * Container for a set of hashes for a given file.
 */
public final class FileHashes {

    public FileHashes(BasicScannableFile owner) {
        this.owner = owner;
    }

    public final BasicScannableFile owner;

    /**
     * These stay null until ContainerFile.hash() fills them with raw digest bytes.
     */
    public byte[] sha256;
    public byte[] sha1;
    public byte[] md5;
}
