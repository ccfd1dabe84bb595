package com.peltara.scan.file.media.iso;

import com.peltara.utils.BufferPool;
import com.peltara.utils.IOUtils;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Stack;

/**
 * Reads the boxes of an ISO source one after another through a {@link BufferedInputStream},
 * walking into container boxes.
 */
public final class IsoBoxReader implements Closeable {
    public interface BoxListener {
        void visit(IsoBox isoBox) throws BoxAnomalyException;
    }

    /**
     * Tracks a container box on the stack and the offset at which its next child starts.
     */
    public final class StackEntry {
        public final IsoBox box;
        public long end;

        public StackEntry(IsoBox box) {
            this.box = box;

            // The first child starts right after the header.
            this.end = box.getOffset() + box.getHeaderLength();
        }
    }

    /** The stack used to remember read offsets and headers when something is parsed. */
    public final Stack<StackEntry> stack = new Stack<>();

    /**
     * The ISO source that we're reading boxes from.
     */
    public final IsoSource source;

    /**
     * The list of listeners we're notifying when a box is scanned.
     */
    public final List<BoxListener> listeners;

    /**
     * The raw stream of the source, closed with the reader.
     */
    public final InputStream rawStream;

    /**
     * Buffered stream over the raw stream that boxes are read from.
     */
    public BufferedInputStream bufferedStream;

    /**
     * A box read ahead and not yet returned.
     */
    public IsoBox pending = null;

    /**
     * Construct a new reader
     *
     * @param source ISO source to read
     * @param listeners listeners being notified about box events
     */
    public IsoBoxReader(IsoSource source, List<BoxListener> listeners) throws IOException {
        this.source = source;
        this.listeners = listeners;

        this.rawStream = source.getInputStream();
        try {
            // If the pool cannot supply a stream, a private 4096-byte buffer is used instead.
            this.bufferedStream = BufferPool.getInstance().acquire(rawStream);
        } catch (Exception e) {
            this.bufferedStream = new BufferedInputStream(this.rawStream, 4096);
        }
        // The root entry stays at the bottom of the stack, so the first readNext can peek without
        // an empty check.
        stack.push(new StackEntry(new IsoBox(source)));
    }

    @Override
    public final void close() {
        // Empty the stack if anything remains on it
        while (!stack.isEmpty()) {
            stack.pop();
        }
        // Close the buffered stream, hand it back to the pool, then close the raw stream
        IOUtils.closeQuietly(this.bufferedStream);
        BufferPool.getInstance().release(this.bufferedStream);
        IOUtils.closeQuietly(this.rawStream);
    }

    public final IsoBox readNext() throws IOException {
        // The parent is captured before the pop and push below, so the size checks always use the
        // box this one was read inside.
        final StackEntry top = stack.peek();
        final IsoBox parent = top.box;

        // Read the next box unless one is already pending
        if (pending == null) {
            StackEntry peek = stack.peek();
            IsoBox box = peek.box;
            try {
                // peek.end is the offset where the next child begins, and it becomes the new box's
                // offset.
                IsoBox read = IsoBox.read(source, bufferedStream, box, peek.end);
                pending = read;
            } catch (IOException ioe) {
                // A box that cannot be parsed leaves nothing pending
            }
        }

        // Take the pending box
        final IsoBox box = pending;
        pending = null;

        // A parse failure reaches the caller only as NoSuchElementException; the IOException
        // itself is dropped.
        if (box == null) {
            // No box could be read
            throw new NoSuchElementException();
        }

        // Run the box through the listener chain; an anomaly stops the chain and is recorded on the source
        try {
            for (BoxListener listener : listeners) {
                // Listeners see the box before its size may be trimmed below.
                listener.visit(box);
            }
        } catch (BoxAnomalyException bae) {
            source.getAnomalies().add(bae);
        }

        // Bytes left in the parent from the start of this box
        long gap = parent.size - (box.getOffset() - parent.getOffset());

        // A box that reaches the end of a non-root parent finishes the parent; one that runs past it
        // is cut to fit. Otherwise the next sibling starts right after this box.
        if (parent.type != BoxType.ROOT && box.size >= gap) {
            // The parent is complete, so following reads continue in the grandparent.
            stack.pop();

            // Correct the size of the box
            if (box.size > gap) {
                // Continuing the example, a box claiming size 40 is trimmed to 30.
                box.size = box.parent.size - (box.getOffset() - box.parent.getOffset());
            }
        } else {
            // Under the root, boxes are never trimmed and the root is never popped.
            top.end = box.getOffset() + box.size;
        }

        // If the box is a container box on its own, make sure to drill down and record the box
        // into the stack. Otherwise, skip by the payload to the start of the next box.
        if (box.isContainer()) {
            // The push happens after any pop, so a container that fills its parent still becomes
            // the new top. Its payload is not skipped, so its children are read next.
            stack.push(new StackEntry(box));
        } else {
            // IsoBox.read left the stream at the payload start, so skipping the payload lands on
            // the next box header.
            long remaining = box.getPayloadSize();
            while (remaining > 0) {
                long skipped = bufferedStream.skip(remaining);
                if (skipped <= 0) {
                    if (bufferedStream.read() == -1) {
                        break;
                    }
                    skipped = 1;
                }
                remaining -= skipped;
            }
        }

        return box;
    }
}
