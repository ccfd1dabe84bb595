/*
 * Reports whether an APK on disk holds a classes.dex entry by walking its zip entries in order. A
 * missing or unreadable file, or a read error, is logged with a sanitized path and yields false
 * rather than an exception.
 */
package com.peltara.newsroom.util;

import com.peltara.androidcommons.util.LogUtils;
import com.peltara.scan.file.zip.RandomAccessZipFile;
import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;
import com.peltara.utils.IOUtils;

import java.io.File;
import java.io.IOException;

public final class ClassesDexDetector {

    public static final Logger logger = LoggerFactory.getLogger(ClassesDexDetector.class);

    public final LogUtils logUtils;

    public ClassesDexDetector(LogUtils logUtils) {
        this.logUtils = logUtils;
    }

    public final boolean hasClassesDex(String path) {
        File apk = new File(path);
        if (!apk.exists()) {
            logger.warn("[isClassesDex] APK does not exist: {}", logUtils.getSanitizedFile(apk));
        } else if (!apk.canRead()) {
            logger.warn("[isClassesDex] APK is unreadable: {}", logUtils.getSanitizedFile(apk));
        } else {
            RandomAccessZipFile zipFile = null;
            try {
                zipFile = new RandomAccessZipFile(apk);
                RandomAccessZipFile.RAZipEntry entry;
                // Entries are read one after another and the scan stops at the first match. The
                // name must equal classes.dex exactly, so any other dex file, or one inside a
                // folder, does not count.
                while ((entry = zipFile.getNextEntry()) != null) {
                    String name = entry.getName();
                    if ("classes.dex".equals(name)) {
                        return true;
                    }
                }
            } catch (IOException e) {
                logger.warn("[isClassesDex] Failed to read zip file: " + logUtils.getSanitizedFile(apk), e);
            } finally {
                // Runs on every exit, including the early return true, so the zip is closed
                // whichever way the loop ends.
                IOUtils.closeQuietly(zipFile);
            }
        }
        return false;
    }
}
