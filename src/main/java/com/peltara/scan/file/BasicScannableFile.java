package com.peltara.scan.file;

import com.peltara.scan.BasicScannableResource;
import com.peltara.scan.ResourceMetadata;
import com.peltara.scan.ScannerException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import org.apache.tika.mime.MediaType;

/**
 * A file on disk as a scannable resource.
 */
public class BasicScannableFile extends BasicScannableResource implements IScannableFile {
    protected File file;
    public byte[] hash;

    public BasicScannableFile(File file, MediaType mediaType) {
        super(file.getAbsolutePath());
        this.file = file;
        metadata.put(ResourceMetadata.SIZE, file.length());
        metadata.put(ResourceMetadata.NAME, file.getName());
        metadata.setMediaType(mediaType);
    }

    public BasicScannableFile(String path) {
        this(new File(path), MediaType.OCTET_STREAM);
    }

    public File getFile() {
        return file;
    }

    public RandomAccessFile openRandomFile(String mode) throws FileNotFoundException {
        return new RandomAccessFile(file, mode);
    }

    /**
     * SHA-1 of the file, computed once.
     */
    public byte[] getHash() throws ScannerException {
        if (hash == null) {
            try (InputStream in = new FileInputStream(file)) {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                byte[] data = new byte[65536];
                int read;
                while ((read = in.read(data)) > -1) {
                    md.update(data, 0, read);
                }
                hash = md.digest();
            } catch (IOException | NoSuchAlgorithmException e) {
                throw new ScannerException("Could not hash " + file, e);
            }
        }
        return hash;
    }

    public boolean isContainer() {
        return false;
    }

    @Override
    public void close() {
        super.close();
    }
}
