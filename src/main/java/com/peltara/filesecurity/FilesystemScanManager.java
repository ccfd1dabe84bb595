package com.peltara.filesecurity;

/**
 * Runs the file-system scan processors.
 */
public interface FilesystemScanManager {
    void stop();
}
