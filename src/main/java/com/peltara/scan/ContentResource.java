package com.peltara.scan;

import java.io.IOException;
import org.apache.tika.mime.MediaType;

/**
 * A resource whose bytes can be read through a content buffer.
 */
public abstract class ContentResource extends BasicScannableResource {
    public StreamBuffer buffer;
    public final int size;

    public ContentResource(String uri, int size, MediaType mediaType) {
        super(uri);
        this.size = size;
        metadata.put(ResourceMetadata.SIZE, (long) size);
        metadata.setMediaType(mediaType);
    }

    /**
     * The buffer the content is read through; the same one on every call.
     */
    public abstract ContentBuffer openContentBuffer() throws IOException;

    /**
     * SHA-1 of the content. Reads the rest of the content if it has not been read yet.
     */
    public byte[] getHash() throws ScannerException {
        try {
            ContentBuffer cb = openContentBuffer();
            cb.readFully();
            return cb.getHash();
        } catch (IOException e) {
            throw new ScannerException("Could not read " + getUri(), e);
        }
    }
}
