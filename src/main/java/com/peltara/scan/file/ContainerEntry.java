/*
 * Wraps one entry found inside a container as a scannable resource, holding the stack of filters
 * that ContainerIterator built over the entry's bytes. On the first call, getScannableStream reads
 * the stream from the top filter and wraps it by media type: an ISO media stream for 3GPP, 3GPP2
 * and MP4, an ID3 tag stream for MP3, and a plain scannable stream otherwise. Later calls return
 * that cached wrapper.
 */
package com.peltara.scan.file;

import com.peltara.file.MediaTypeValues;
import com.peltara.scan.BasicScannableResource;
import com.peltara.scan.ResourceMetadata;
import com.peltara.scan.ScannableInputStream;
import com.peltara.scan.file.filter.StackableFilter;
import com.peltara.scan.file.media.id3.Id3TagInputStream;
import com.peltara.scan.file.media.iso.IsoMediaInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import org.apache.tika.mime.MediaType;

/**
 * Represents an entry within a container resource (BasicScannableFile)
 */
public final class ContainerEntry extends BasicScannableResource {
    /**
     * Null until the first getScannableStream call; after that it is returned on every call and
     * never rebuilt.
     */
    public ScannableInputStream cachedStream;
    /**
     * Only the top filter is read; its stream is the outermost wrapper around the entry's bytes.
     */
    public final Stack<StackableFilter> filterStack;
    /**
     * Nesting level supplied by the creator; ContainerIterator passes the depth of the archive
     * frame the entry came from.
     */
    public final int depth;

    public final ScannableInputStream getScannableStream() throws IOException {
        if (cachedStream == null) {
            MediaType mt = getMetadata().getMediaType();
            long size = getMetadata().getLong("com.peltara.scan.ResourceMetadata.size");
            String uri = getUri();
            // The constructor rejects an empty stack, so this only triggers if every filter was
            // popped afterwards; without it, peek would throw EmptyStackException.
            if (filterStack.isEmpty()) {
                throw new IllegalStateException("Already consumed InputStream");
            }
            InputStream inputStream = filterStack.peek().get();
            boolean isVideoType = mt.equals(MediaTypeValues.THREEGPP)
                    || mt.equals(MediaTypeValues.THREEGPP2) || mt.equals(MediaTypeValues.MP4);
            if (isVideoType) {
                cachedStream = new IsoMediaInputStream(uri, inputStream, size, mt);
            } else if (MediaTypeValues.MP3.equals(mt)) {
                cachedStream = Id3TagInputStream.createId3TagInputStream(uri, inputStream);
            } else {
                cachedStream = new ScannableInputStream(uri, inputStream, (int) size, mt);
            }
        }
        return cachedStream;
    }

    public ContainerEntry(ResourceMetadata metadata, String uri, int depth,
            Stack<StackableFilter> filterStack) {
        super(uri);
        setMetadata(metadata);
        this.depth = depth;
        // Checked here so getScannableStream can rely on peek succeeding.
        if (filterStack.isEmpty()) {
            throw new IllegalArgumentException("Empty Stack<StackableFilters>");
        }
        this.filterStack = filterStack;
    }
}
