package com.peltara.androidcommons.util;

import android.content.res.AssetFileDescriptor;

import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.zip.ZipFile;

/**
 * Utility class to help with some common tasks related to reading/writing files around the file
 * system.
 */
public final class FileUtils {
    public static final Logger logger = LoggerFactory.getLogger(FileUtils.class);

    /**
     * Closes a file descriptor without throwing any exceptions.
     *
     * @param fd File descriptor to be closed.
     */
    public static void closeQuietly(AssetFileDescriptor fd) {
        // null is allowed and close failures are ignored.
        if (fd != null) {
            try {
                fd.close();
            } catch (IOException e) {
                // Ignore.
            }
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // only a partial attempt to close is reasonable
            }
        }
    }

    /**
     * Same null and failure handling as the Closeable overload.
     */
    public static void closeQuietly(ZipFile closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // only a partial attempt to close is reasonable
            }
        }
    }

    /**
     * returns the total count of files matching the filter inside the directory provided
     * counts files one level deep inside sub folders within a directory
     *
     * @param directory of files to be searched
     * @param filter to match files
     */
    public static int countFilesInDir(File directory, FileFilter filter) {
        // A null, unreadable, hidden or non-directory root counts 0. Counting covers direct
        // children plus children of direct subfolders. Deeper files are ignored.
        if (directory == null || !directory.canRead() || directory.isHidden() || !directory.isDirectory()) {
            return 0;
        }

        // An unfiltered listing is needed to find subfolders, since the filter may reject
        // directories. A null listing counts as empty.
        File[] allFiles = directory.listFiles();

        File[] filesInThisLevel = directory.listFiles(filter);
        int totalFiles = 0;
        if (filesInThisLevel != null) {
            for (int i = 0; i < filesInThisLevel.length; i++) {
                if (filesInThisLevel[i] != null
                        && filesInThisLevel[i].canRead()
                        && !filesInThisLevel[i].isHidden()
                        && !filesInThisLevel[i].isDirectory()) {
                    totalFiles++;
                }
            }
        }

        if (allFiles != null) {
            for (int j = 0; j < allFiles.length; j++) {
                if (allFiles[j] != null
                        && allFiles[j].canRead()
                        && !allFiles[j].isHidden()
                        && allFiles[j].isDirectory()) { // subfolder

                    // Only readable, non-hidden subfolders are entered, and their files face the
                    // same filter and visibility rules.
                    File[] subFolderFiles = allFiles[j].listFiles(filter);
                    if (subFolderFiles != null) {
                        for (int p = 0; p < subFolderFiles.length; p++) {
                            if (subFolderFiles[p] != null
                                    && subFolderFiles[p].canRead()
                                    && !subFolderFiles[p].isHidden()
                                    && !subFolderFiles[p].isDirectory()) {
                                totalFiles++;
                            }
                        }
                    }
                }
            }
        }
        return totalFiles;
    }

    /**
     * Simple wrapper around FileUtils.deleteQuietly().
     *
     * @param path Filesystem path to directory to do a recursive deletion of.
     */
    public static void deleteQuietly(String path) {
        File dir = new File(path);
        org.apache.commons.io.FileUtils.deleteQuietly(dir);
    }

    /**
     * Returns the canonical file object, falling back to the non-canonical version if this is
     * disallowed.
     *
     * @param file File object to retrieve the canonical form of.
     * @return Either the canonical or non-canonical File object.
     */
    public static File getCanonicalFile(File file) {
        try {
            return file.getCanonicalFile();
        } catch (Exception e) {
            // Fall back to the non-canonical version.
            return file.getAbsoluteFile();
        }
    }

    /**
     * Returns the canonical path for a file object, falling back to the non-canonical version if
     * this is disallowed.
     *
     * @param file File object to retrieve the canonical path for.
     * @return Either the canonical or non-canonical path.
     */
    public static String getCanonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (Exception e) {
            // Fall back to the non-canonical version.
            return file.getAbsolutePath();
        }
    }

    /**
     * Retrieves the level of the given directory, e.g. /Pictures/DCIM has level 2
     *
     * @param directory
     * @return directory level, or -1 when the directory is null or empty
     */
    public static int getDirLevel(String directory) {
        if (directory == null || directory.isEmpty()) {
            return -1;
        }

        int level = 0;
        // The loop stops before the last character, so a trailing separator is not counted.
        // /Pictures/DCIM and /Pictures/DCIM/ both give 2, and / gives 0.
        for (int k = 0; k < directory.length() - 1; k++) {
            if (directory.charAt(k) == File.separatorChar) {
                level++;
            }
        }
        return level;
    }

    /**
     * Get the extension of a file.
     *
     * @param file source file
     * @return extension string
     */
    public static String getFileExtension(final File file) {
        if (file != null) {
            String path = file.getName();
            try {
                // Returns everything after the last dot of the file name, with case kept.
                // photo.JPG gives JPG, and a trailing dot or no dot gives an empty string.
                int dot = path.lastIndexOf(".");
                return dot < 0 ? "" : path.substring(dot + 1, path.length());
            } catch (IndexOutOfBoundsException e) {
                logger.error("Error getting extension: " + path);
            }
        }

        return "";
    }

    /**
     * Gets the most recent modified directory the given directory list
     *
     * @param directoryPaths array of one or multiple directory paths
     * @return most recent modified directory, or an empty string if none of the paths is a
     *     visible directory
     */
    public static String getMostRecentModifiedDirectory(String[] directoryPaths) {
        // Starting at 0 and comparing with >= lets directories reporting 0 still be chosen, and
        // the later path in the array wins a tie. An empty array gives an empty string.
        long maxDate = 0;
        String mostRecentDirectory = "";
        for (String currDir : directoryPaths) {
            File file = new File(currDir);
            if (!file.isHidden() && file.isDirectory()) {
                try {
                    long dirLastModified = file.lastModified();
                    if (dirLastModified >= maxDate) {
                        maxDate = dirLastModified;
                        mostRecentDirectory = currDir;
                    }
                } catch (SecurityException se) {
                    logger.error("Error while getting directory last modified time ", se);
                }
            }
        }
        return mostRecentDirectory;
    }

    /**
     * Returns the new path of a oldAncestorPath/innerPath that moved to a newAncestorPath/innerPath
     * <br>
     * E.g. <br>
     * path = /sdcard/test/secretFolder/file.jpg <br>
     * oldAncestorPath = /sdcard/test <br>
     * newAncestorPath = /sdcard/foo <br>
     * Return value will be: /sdcard/foo/secretFolder/file.jpg <br>
     * Note: this util method doesn't make any checks about the veracity of the parameters
     *
     * @param path
     * @param oldAncestorPath
     * @param newAncestorPath
     * @return newPath corresponding to the parameters
     */
    public static String getNewPathGivenMovedAncestor(
            String path, String oldAncestorPath, String newAncestorPath) {
        int oldAncestorPathLength = oldAncestorPath.length();
        // Only the length of oldAncestorPath is used; the prefix is never compared. A trailing
        // separator on it is consumed, so /sdcard/test/ must pair with /sdcard/foo/ to keep one
        // slash.
        String innerPath = path.substring(oldAncestorPathLength);
        return newAncestorPath + innerPath;
    }

    /**
     * Determines if a File is a descendant of another. Note that conducting canonical comparisons
     * helps us catch edge-cases such as symbolic-links.
     *
     * @param ancestor
     * @param descendant
     * @return true if descendant is infact a descendant of ancestor, otherwise false
     */
    public static boolean isAncestor(File ancestor, File descendant) {
        File canonicalAncestor = getCanonicalFile(ancestor);
        File canonicalDescendant = getCanonicalFile(descendant);

        // Starting from the parent means a file is never its own ancestor, so isAncestor(x, x) is
        // false. Canonical forms resolve symbolic links and .. segments when allowed.
        while ((canonicalDescendant = canonicalDescendant.getParentFile()) != null) {
            if (canonicalDescendant.equals(canonicalAncestor)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Simple wrapper around isAncestor(File, File).
     */
    public static boolean isAncestor(String ancestorPath, String descendantPath) {
        return isAncestor(new File(ancestorPath), new File(descendantPath));
    }

    /**
     * Reads the entire contents of a given File into a byte array.
     * CAVEAT: * THIS MEMORY INTENSIVE METHOD SHOULD NOT BE USED FOR LARGE FILES *
     *
     * @param file File to read.
     * @return Content of the file as bytes.
     * @throws IOException If an error occurs.
     */
    public static byte[] readFullyAsBytes(File file) throws IOException {
        FileInputStream fis = null;
        try {
            // Opening first means a missing file fails with FileNotFoundException before its
            // length is read.
            fis = new FileInputStream(file);

            // Check for int size limitation before trying to read. Files larger than Integer.MAX
            // bytes are not supported.
            long bytesTotal = file.length();
            // Exactly Integer.MAX_VALUE bytes is also rejected, so the cast below never truncates.
            if (bytesTotal >= Integer.MAX_VALUE) {
                throw new IOException("File ["
                        + file.getPath()
                        + "] too large to read into memory.");
            }

            return readFullyAsBytes(fis, (int) bytesTotal);
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    /**
     * Read the full contents of a given InputStream into a byte array.
     *
     * @param is An InputStream.
     * @param bytesTotal The expected total number of bytes to be read.
     * @return Content of the file as bytes.
     * @throws IOException If an error occurs.
     */
    public static byte[] readFullyAsBytes(InputStream is, int bytesTotal) throws IOException {
        // Use a byte array output stream to handle the process of resizing the buffer.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] buffer = new byte[4096];
        long totalBytesRead = 0;
        int count;

        // Reads until end of stream rather than stopping at bytesTotal, so a file that grew or
        // shrank after its length was read fails the check below. The stream is not closed here.
        while (-1 != (count = is.read(buffer))) {
            baos.write(buffer, 0, count);
            totalBytesRead += count;
        }

        // Don't trust the available() method on the input stream - ensure that we've read the
        // expected number of bytes.
        if (totalBytesRead != bytesTotal) {
            // An empty stream with bytesTotal 0 passes and returns an empty array.
            throw new IOException("Couldn't read entire file, read ["
                    + totalBytesRead
                    + "] bytes out of ["
                    + bytesTotal
                    + "] bytes");
        }

        return baos.toByteArray();
    }

    /**
     * Fully reads a file into a String, using UTF-8 as the character set.
     * <b>CAVEAT: THIS MEMORY INTENSIVE METHOD SHOULD NOT BE USED FOR LARGE FILES</b>
     *
     * @param file The file to read.
     * @return The entire contents of the file.
     * @throws IOException If a read exception occurs.
     */
    public static String readFullyAsString(File file) throws IOException {
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(file);
            // InputStreamReader replaces malformed UTF-8 sequences with U+FFFD instead of
            // throwing.
            return readFullyAsString(new InputStreamReader(fis, "UTF-8"));
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    /**
     * Fully reads an InputStream into a String, using UTF-8 as the character set.
     * <b>CAVEAT: THIS MEMORY INTENSIVE METHOD SHOULD NOT BE USED FOR LARGE STREAMS</b>
     *
     * @param is The data to be read.
     * @return The entire contents of the stream.
     * @throws IOException If a read exception occurs.
     */
    public static String readFullyAsString(InputStream is) throws IOException {
        try {
            // Collect all bytes first so multi-byte characters are not split between reads.
            ByteArrayOutputStream result = new ByteArrayOutputStream(1024);
            byte[] buffer = new byte[1024];

            int count;
            while ((count = is.read(buffer)) > 0) {
                result.write(buffer, 0, count);
            }

            return new String(result.toByteArray(), Charset.forName("UTF-8"));
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Fully reads an InputStreamReader into a String.
     * <b>CAVEAT: THIS MEMORY INTENSIVE METHOD SHOULD NOT BE USED FOR LARGE STREAMS</b>
     *
     * @param isr The InputStreamReader to read
     * @return The entire contents of the stream.
     * @throws IOException If a read exception occurs.
     */
    public static String readFullyAsString(InputStreamReader isr) throws IOException {
        try {
            StringBuilder result = new StringBuilder(1024);
            char[] buffer = new char[1024];

            int count;
            while ((count = isr.read(buffer)) > 0) {
                result.append(buffer, 0, count);
            }

            return result.toString();
        } finally {
            IOUtils.closeQuietly(isr);
        }
    }

    /**
     * Saves the byte array to a given file.
     *
     * @param bytes Data to save to the file.
     * @param file File to save data to.
     * @throws IOException If an error occurs.
     */
    public static void saveTo(byte[] bytes, File file) throws IOException {
        FileOutputStream fos = null;
        try {
            // FileOutputStream creates or truncates the file, and the parent directory must
            // already exist. A failed write leaves a truncated file.
            fos = new FileOutputStream(file);
            fos.write(bytes);
            fos.flush();
        } finally {
            IOUtils.closeQuietly(fos);
        }
    }
}
