package com.peltara.appssecurity.security.warning;

import com.peltara.scan.file.BasicScannableFile;

import java.io.Serializable;

/**
 * A warning about a malicious file, handed to WarningService.
 */
public class FileWarning implements Serializable {
    public final String uri;

    public FileWarning(BasicScannableFile file) {
        this.uri = file.getUri();
    }
}
