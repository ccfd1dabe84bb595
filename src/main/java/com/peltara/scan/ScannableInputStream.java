package com.peltara.scan;

import java.io.IOException;
import java.io.InputStream;
import org.apache.tika.mime.MediaType;

/**
 * Content resource read from a stream, hashed as it is read.
 */
public class ScannableInputStream extends ContentResource {
    public static final int BUFFER_SIZE = 8192;
    public final InputStream input;

    public ScannableInputStream(String uri, InputStream input, int size, MediaType mediaType) {
        super(uri, size, mediaType);
        this.input = input;
    }

    @Override
    public ContentBuffer openContentBuffer() throws IOException {
        if (buffer == null) {
            buffer = new StreamBuffer(BUFFER_SIZE, true, true);
            buffer.fill(input, size);
        }
        return buffer;
    }
}
