package com.peltara.androidcommons.util;

import java.io.File;

/**
 * Creates {@link File} objects; tests can replace it.
 */
public class FileFactory {
    public File newFile(String path) {
        return new File(path);
    }

    public File newFile(File parent, String child) {
        return new File(parent, child);
    }
}
