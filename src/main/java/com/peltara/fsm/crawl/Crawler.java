package com.peltara.fsm.crawl;

import com.peltara.fsm.core.FilePathMonitorRule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Walks a tree breadth first and tells the visitor of every entry. Symbolic links are visited but
 * not followed, so a crawl never loops.
 */
public class Crawler {
    private final IFileSystemVisitor visitor;

    public Crawler(IFileSystemVisitor visitor) {
        this.visitor = visitor;
    }

    /** Visits root and everything below it; a missing root is visited as a file. */
    public void crawlBreadth(File root) throws IOException {
        Set<FilePathMonitorRule> rules = Collections.emptySet();
        Set<String> seen = new HashSet<>();
        Deque<File> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            File current = queue.poll();
            if (!current.isDirectory()) {
                visitor.file(current, rules);
                continue;
            }
            visitor.directory(current, rules);
            if ((current != root && isSymlink(current)) || !seen.add(current.getCanonicalPath())) {
                continue;
            }
            File[] children = current.listFiles();
            if (children != null) {
                Collections.addAll(queue, children);
            }
        }
    }

    private static boolean isSymlink(File file) throws IOException {
        File parent = file.getParentFile();
        File resolvedParent = parent == null ? file : new File(parent.getCanonicalFile(), file.getName());
        return !resolvedParent.getCanonicalFile().equals(resolvedParent.getAbsoluteFile());
    }
}
