package com.peltara.os.struct;

/**
 * File status, as lstat gives it.
 */
public final class Stat {
    public final long size;
    public final int mode;
    public final int uid;
    public final int gid;
    public final long atime;
    public final long mtime;
    public final long ctime;

    public Stat(long size, int mode, int uid, int gid, long atime, long mtime, long ctime) {
        this.size = size;
        this.mode = mode;
        this.uid = uid;
        this.gid = gid;
        this.atime = atime;
        this.mtime = mtime;
        this.ctime = ctime;
    }
}
