package com.peltara.scan.file;

public interface IFileFactory {
    IScannableFile forPath(String path);
}
