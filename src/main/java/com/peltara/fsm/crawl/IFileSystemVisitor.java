package com.peltara.fsm.crawl;

import com.peltara.fsm.core.FilePathMonitorRule;

import java.io.File;
import java.util.Set;

/**
 * Told of each file and directory a crawl reaches, with the monitor rules that cover it.
 */
public interface IFileSystemVisitor {
    void file(File file, Set<FilePathMonitorRule> rules);

    void directory(File file, Set<FilePathMonitorRule> rules);
}
