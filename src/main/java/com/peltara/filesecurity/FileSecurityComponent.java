package com.peltara.filesecurity;

/**
 * The file-security parts that the component root hands out.
 */
public interface FileSecurityComponent {
    FilesystemScanManager filesystemScanManager();
}
