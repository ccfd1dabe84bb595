/*
 * Wraps a zip-style file on disk. The constructor opens a buffered stream over the file and a
 * sequential archive stream on top of it, which getInputStream and getNextEntry share;
 * getNewArchiveInputStream, getLastEntryDate and openZipFile each open their own separate reader,
 * so they do not move that shared stream's position. hash() reads the whole file once to compute
 * SHA-256, SHA-1 and MD5 together, and the digest getters return those results. close releases
 * both shared streams before delegating to the superclass.
 */
package com.peltara.scan.file;

import com.peltara.scan.file.zip.RandomAccessZipFile;
import com.peltara.scan.file.zip.ZipFileInputStream;
import com.peltara.utils.BufferedFileStream;
import com.peltara.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.tika.mime.MediaType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContainerFile extends
        BasicScannableFile {

    protected static final Logger log = LoggerFactory.getLogger(BasicScannableFile.class);
    /**
     * Built in the constructor over rawStream; set to null by close.
     */
    public ZipFileInputStream archiveStream;
    /**
     * Assigned by hash(); the digest getters read from it.
     */
    public FileHashes hashes;
    public InputStream rawStream;

    /**
     * Returns the MD5 hash computed by hash()
     */
    public byte[] getMd5() {
        return hashes.md5;
    }

    /**
     * Opens a fresh reader over the file, independent of archiveStream; the caller owns it and
     * must close it.
     */
    public ArchiveInputStream getNewArchiveInputStream() throws FileNotFoundException {
        BufferedFileStream bufferedFileStream = new BufferedFileStream(
                new FileInputStream(file));
        return new ZipFileInputStream(bufferedFileStream, file.length());
    }

    /**
     * Returns the SHA-1 hash computed by hash()
     */
    public byte[] getSha1() {
        return hashes.sha1;
    }

    /**
     * Returns the SHA-256 hash computed by hash()
     */
    public byte[] getSha256() {
        return hashes.sha256;
    }

    /**
     * Computes the hashes
     */
    public void hash() throws IOException {
        // Digests go into a local object and are published only at the end, so a failed read
        // leaves any earlier hashes in place.
        FileHashes localHashes = new FileHashes(this);
        RandomAccessFile f = null;
        try {
            f = openRandomFile("r");
            MessageDigest sha256Md = MessageDigest.getInstance("SHA-256");
            MessageDigest sha1Md = MessageDigest.getInstance("SHA-1");
            MessageDigest md5Md = MessageDigest.getInstance("MD5");
            // Each 64 KiB chunk is fed to all three digests, so the file is read only once.
            byte[] data = new byte[65536];
            int read;
            // read returns -1 at end of file, which ends the loop; every byte read before that is
            // digested.
            while ((read = f.read(data)) > -1) {
                sha256Md.update(data, 0, read);
                sha1Md.update(data, 0, read);
                md5Md.update(data, 0, read);
            }
            localHashes.sha256 = sha256Md.digest();
            localHashes.sha1 = sha1Md.digest();
            localHashes.md5 = md5Md.digest();
        } catch (NoSuchAlgorithmException ex) {
            // The Java platform requires SHA-256, SHA-1 and MD5 to be available, so this turns an
            // unexpected checked exception into an unchecked one.
            throw new IllegalStateException("JCE is misconfigured, or algorithm choice is invalid",
                    ex);
        } finally {
            // Runs whether hashing succeeds or fails, so the file handle is not left open.
            IOUtils.closeQuietly(f);
        }
        this.hashes = localHashes;
    }

    /**
     * Creates a container file
     */
    public ContainerFile(File file, InputStream is, MediaType mediaType) {
        super(file, mediaType);

        rawStream = is;
        // The file's length on disk is passed as the archive size.
        this.archiveStream = ZipStreamFactory.createZipStream(rawStream, file.length());

    }

    /**
     * Creates a container file
     */
    public ContainerFile(File file, MediaType mediaType) throws FileNotFoundException {
        // Delegates with a buffered stream that this object then owns and closes in close().
        this(file, new BufferedFileStream(new FileInputStream(file)), mediaType);
    }

    @Override
    public void close() {
        // The archive stream is closed first because it reads from rawStream; nulling both makes a
        // later getInputStream return null.
        IOUtils.closeQuietly(archiveStream);
        IOUtils.closeQuietly(rawStream);
        archiveStream = null;
        rawStream = null;
        super.close();
    }

    /** Returns the stream for reading the container entries sequentially */
    public ArchiveInputStream getInputStream() {
        return archiveStream;
    }

    /**
     * Finds the latest modification date among the entries.
     */
    public Date getLastEntryDate() throws IOException {
        FileInputStream dataStream = null;
        Date latest = null;
        ZipFileInputStream zipEntryStream = null;
        try {
            // Uses its own stream so the shared archiveStream keeps its position.
            dataStream = new FileInputStream(file);
            BufferedFileStream reader = new BufferedFileStream(dataStream);
            zipEntryStream = new ZipFileInputStream(reader, file.length());
            ArchiveEntry entry;
            while ((entry = zipEntryStream.getNextEntry()) != null) {
                // The first entry seeds the maximum, and later entries replace it only when
                // strictly newer; for entries with times 5, 9 and 7 the result is 9. A file with
                // no entries returns null.
                if (latest == null
                        || ((ZipArchiveEntry) entry).getLastModifiedDate().compareTo(latest) > 0) {
                    latest = ((ZipArchiveEntry) entry).getLastModifiedDate();
                }
            }
        } catch (Exception e) {
            // Any failure, including an entry that is not a ZipArchiveEntry, is reported as an
            // IOException wrapping the cause.
            throw new IOException(e);
        } finally {

            IOUtils.closeQuietly(dataStream);
            IOUtils.closeQuietly(zipEntryStream);
        }
        return latest;
    }

    public ArchiveEntry getNextEntry() {
        // Advances the shared sequential archive stream, the same one getInputStream returns.
        return archiveStream.getNextEntry();
    }

    @Override
    public boolean isContainer() {
        return true;
    }

    /**
     * Opens the file as a random-access zip file
     */
    public RandomAccessZipFile openZipFile() {
        try {
            return new RandomAccessZipFile(file);
        } catch (Throwable t) {
            // Lets checked exceptions from opening the random-access zip escape without being
            // declared.
            throw sneakyThrow(t);
        }

    }

    /** Rethrows any throwable without declaring it */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
