/*
 * Crawler visitor that passes every visited file and directory to QuickScanTask.checkFile, which
 * appends matching path hashes to the list it shares with the task; the rule sets from the crawler
 * are ignored.
 */
package com.peltara.rootdetectioncore.internal.quickdetection;

import com.peltara.fsm.core.FilePathMonitorRule;
import com.peltara.fsm.crawl.IFileSystemVisitor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class QuickScanVisitor implements IFileSystemVisitor {
    public final QuickDetector.QuickScanTask scanTask;
    public final List<String> foundHashes;

    public QuickScanVisitor(QuickDetector.QuickScanTask scanTask, ArrayList<String> foundHashes) {
        this.scanTask = scanTask;
        this.foundHashes = foundHashes;
    }

    @Override
    public void file(File file, Set<FilePathMonitorRule> rules) {
        scanTask.checkFile(file, foundHashes);
    }

    @Override
    public void directory(File file, Set<FilePathMonitorRule> rules) {
        // Directories are matched by the hash of their path in the same way as files.
        scanTask.checkFile(file, foundHashes);
    }
}
