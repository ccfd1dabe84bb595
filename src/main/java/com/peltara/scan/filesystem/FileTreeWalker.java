/*
 * Walks a file tree breadth first from a start path and calls every registered listener: onFile
 * for each readable file and onDirectory for each readable directory.
 */
package com.peltara.scan.filesystem;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import org.slf4j.LoggerFactory;

public final class FileTreeWalker {

    public int subdirectoryCount;
    public int directoryCount;
    public final LinkedList pending = new LinkedList();
    public final LinkedList<FileWalkListener> listeners = new LinkedList<FileWalkListener>();
    /**
     * Holds canonical paths already handled, so a path reached again through a link or alias is
     * skipped, which also stops cycles.
     */
    public final VisitedPaths visited = new VisitedPaths();

    static {
        LoggerFactory.getLogger(FileTreeWalker.class);
    }

    // Breadth-first walk; canonical paths already visited are skipped
    public final void walk(File file) throws IOException {
        while (true) {
            boolean visit = file.exists() && file.canRead();

            if (visit) {
                visit = !visited.paths.contains(file.getCanonicalPath());
            }

            if (visit) {
                if (file.isDirectory()) {
                    final File[] files = file.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            pending.offer(f);
                            if (f.isDirectory()) {
                                // A subdirectory is counted when queued, so one later skipped as
                                // unreadable or already visited is still included.
                                subdirectoryCount++;
                            }
                        }
                    }
                }
                for (FileWalkListener visitor : listeners) {
                    if (file.isDirectory()) {
                        visitor.onDirectory();
                        // This is incremented once per listener, so with two listeners each
                        // directory adds 2.
                        this.directoryCount++;
                    } else {
                        visitor.onFile(file);
                    }
                }
                // The path is recorded only after the listeners have run, so a listener exception
                // leaves it unrecorded and ends the walk.
                visited.paths.add(file.getCanonicalPath());
            }
            if (this.pending.isEmpty()) {
                return;
            }

            file = (File) this.pending.remove();
        }
    }

}
