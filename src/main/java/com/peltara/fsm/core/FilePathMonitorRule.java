package com.peltara.fsm.core;

/**
 * A path the file system monitor watches, with the FileObserver event mask it watches for.
 */
public class FilePathMonitorRule {
    public final String path;
    public final int mask;

    public FilePathMonitorRule(String path, int mask) {
        this.path = path;
        this.mask = mask;
    }
}
