/*
 * Walks a container's entries depth-first, using a stack of ArchiveFrame objects with one open
 * archive per nesting level and the root container at depth 0. Each next() call reads from the top
 * frame. Every non-directory entry is buffered, given metadata, and wrapped by a chain of filters
 * from the builders. If the entry is a zip type and the frame is below maxDepth, it is opened as a
 * new frame and pushed; otherwise it is returned. A nested container entry is returned only after
 * its contents run out, and anomaly reports are collected as frames close.
 */
package com.peltara.scan.file;

import com.peltara.file.MediaTypeValues;
import com.peltara.mimetype.IHasMediaTypeRegistry;
import com.peltara.scan.IResourceMetadataFactory;
import com.peltara.scan.IScannableResource;
import com.peltara.scan.ResourceMetadata;
import com.peltara.scan.file.filter.ContainerFilter.ContainerFilterBuilder;
import com.peltara.scan.file.filter.DefaultFilter.DefaultFilterBuilder;
import com.peltara.scan.file.filter.MediaFilter.MediaFilterBuilder;
import com.peltara.scan.file.filter.NestedFilter.NestedFilterBuilder;
import com.peltara.scan.file.filter.StackableFilter;
import com.peltara.scan.file.filter.StackableFilter.FilterBuilder;
import com.peltara.scan.file.zip.AnomalyReportingStream;
import com.peltara.scan.file.zip.ZipAnomalyDetected;
import com.peltara.scan.file.zip.ZipFileInputStream;
import com.peltara.utils.BufferPool;
import com.peltara.utils.IOUtils;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.zip.UnsupportedZipFeatureException;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MediaTypeRegistry;

/**
 * Recursively iterates entries in a ContainerFile (such as a Zip) - also dives into
 * decomposable entries in the container (such as other nested Zips)
 *
 */
public class ContainerIterator implements Closeable {

    /**
     * Filled when frames close, so it is complete only after iteration ends or close() runs.
     */
    private ArrayList<ZipAnomalyDetected> anomalies;
    /**
     * Order matters: each builder wraps the stream of the filter built before it.
     */
    protected List<FilterBuilder> filterBuilders;
    protected IResourceMetadataFactory mdFactory;
    protected int maxDepth;
    /**
     * The top frame is the archive currently being read.
     */
    protected Stack<ArchiveFrame> stack;

    private final MediaTypeRegistry registry;
    /**
     * Shared by every iterator that uses it, which is why next() resets each builder before
     * building.
     */
    public static final List<FilterBuilder> DEFAULT_FILTER_BUILDERS =
            Arrays.asList(
                    new ContainerFilterBuilder(),
                    new MediaFilterBuilder(),
                    new NestedFilterBuilder(),
                    new DefaultFilterBuilder());

    /**
     * Creates an iterator
     *
     * @param container
     *        The container file
     * @param filterBuilders
     *        List of filter builders to create a Stack<StackableFilter> from
     * @param mdFactory
     *        IResourceMetadataFactory to use in creating ResourceMetadata for elements found in the container.
     * @param maxDepth
     *        maximum recursion depth
     */
    public ContainerIterator(ContainerFile container, List<FilterBuilder> filterBuilders,
            IResourceMetadataFactory mdFactory, int maxDepth) {

        this.anomalies = new ArrayList<ZipAnomalyDetected>();
        this.stack = new Stack<ContainerIterator.ArchiveFrame>();
        // An empty list is replaced by a lone container filter builder, so the list set here
        // always has at least one builder.
        this.filterBuilders = filterBuilders.isEmpty() ? Arrays
                .asList((FilterBuilder) new ContainerFilterBuilder())
                : filterBuilders;
        this.mdFactory = mdFactory;
        this.maxDepth = maxDepth;
        // The factory's own registry is preferred so custom zip subtypes count as decomposable.
        this.registry = (mdFactory instanceof IHasMediaTypeRegistry) ?
                        ((IHasMediaTypeRegistry)mdFactory).getMediaTypeRegistry()
                        : MediaTypeRegistry.getDefaultRegistry();
        // Root frame: base path is the container URI, both relative paths are empty, depth is 0,
        // and the parent is the container itself.
        ArchiveFrame rootFrame = new ArchiveFrame(container.getInputStream(), container.getUri(),
                "", "", 0, container);
        this.stack.push(rootFrame);

    }

    public final class ArchiveFrame implements Closeable {
        public final ArchiveInputStream archive;
        public final String basePath;
        public final String rootRelativePath;
        public final String containerFullPath;
        public final int depth;
        public final IScannableResource parent;
        /**
         * currentStream is the pooled buffer for the entry being read; sourceStream is the pooled
         * buffer a nested frame's archive reads from. Both go back to the pool on close.
         */
        public BufferedInputStream currentStream;
        public BufferedInputStream sourceStream;

        public ArchiveFrame(ArchiveInputStream archive, String basePath, String rootRelativePath,
                String containerFullPath, int depth, IScannableResource parent) {
            this.archive = archive;
            this.basePath = basePath;
            this.rootRelativePath = rootRelativePath;
            this.depth = depth;
            this.parent = parent;
            this.containerFullPath = containerFullPath;
        }

        @Override
        public final void close() {
            // Anomalies are taken before the archive is closed.
            if (archive instanceof AnomalyReportingStream) {
                anomalies.addAll(((AnomalyReportingStream) archive).getAnomalies());
            }
            IOUtils.closeQuietly(archive);
            BufferPool.getInstance().release(currentStream);
            BufferPool.getInstance().release(sourceStream);
        }
    }

    private BufferedInputStream buffer(InputStream is) {
        try {
            // Buffers come from a shared pool and must be released back, which close and next()
            // do.
            return BufferPool.getInstance().acquire(is);
        } catch (Exception e) {
            throw sneakyThrow(new IOException(e));
        }
    }

    private boolean isDecomposable(ResourceMetadata md) {
        MediaType mt = md.getMediaType();
        // True for ZIP itself and for any type the registry lists as a subtype of ZIP.
        return registry.isSpecializationOf(mt, MediaTypeValues.ZIP) ||
                mt.equals(MediaTypeValues.ZIP);
    }

    @Override
    public void close() {
        // Close any sub-streams
        while (!stack.isEmpty()) {
            // Popping every frame, innermost first, returns pooled buffers and collects anomalies.
            stack.pop().close();
        }

    }

    public ArrayList<ZipAnomalyDetected> getAnomalies() {
        return anomalies;
    }

    /**
     * If iteration is currently inside a container, returns it.
     */
    public IScannableResource getCurrentContainer() throws IOException {

        if (!stack.isEmpty()) {
            // The root frame's parent is the container; a nested frame's parent is a
            // ContainerEntry, whose scannable stream is returned instead.
            IScannableResource parent = stack.peek().parent;
            return (parent instanceof ContainerEntry) ? ((ContainerEntry) parent)
                    .getScannableStream() : parent;
        }

        // Reached once iteration has finished or close() has run.
        return null;

    }

    /**
     * Returns next entry in the container
     */
    public ContainerEntry next() {

        while (!stack.isEmpty()) {

            // Peeked rather than popped: the frame stays on the stack until it yields no further
            // entry.
            ArchiveFrame e = stack.peek(); // Could be a recursive stack if zips are nested.
            ArchiveEntry nextZipEntry = null;
            IOException pending = null;
            try {
                nextZipEntry = e.archive.getNextEntry();

            } catch (UnsupportedZipFeatureException zfe) {
            } catch (IOException e1) {
                // Held until the frame has been popped and closed, so its buffers are released
                // before the exception propagates.
                pending = e1;
            } catch (IllegalArgumentException iae) {
                pending = new IOException(iae);
            }

            // If current container is empty, pop it and continue looking in parent
            if (nextZipEntry == null) {
                // Exhausting a frame closes it, which releases its buffers and collects its
                // anomalies.
                stack.pop().close();
                // Return the enclosing container if it is not the root, otherwise rethrow any
                // pending exception
                if (e.depth > 0) {
                    // A nested container is returned after all of its entries, so it comes back to
                    // the caller after its children.
                    IScannableResource parent = e.parent;
                    if (parent instanceof ContainerEntry) {
                        return ((ContainerEntry) parent);
                    }
                }
                // At the root, any held read failure is thrown; otherwise the loop moves on, and
                // with an empty stack next() returns null.
                if (pending != null) {
                    throw sneakyThrow(pending);
                }

                continue;
            }
            if (nextZipEntry.isDirectory()) {
                continue;
            }

            // For entry a.jar inside lib/ in a root frame with base path U, path is /lib/a.jar,
            // nestedPath is U/lib/a.jar and containerFullPath is /lib/a.jar; an entry b.class
            // inside that nested jar gets containerFullPath /lib/a.jar!/b.class.
            String path = "/" + nextZipEntry.getName();
            String nestedPath = e.basePath + path;
            String relativePathUri = e.rootRelativePath + path;
            String containerFullPath = e.containerFullPath + (e.depth > 0 ? "!" + path : path);

            // Buffer the current entry's data
            if (e.currentStream != null) {
                // A frame holds one entry buffer at a time, so the previous one goes back to the
                // pool first.
                BufferPool.getInstance().release(e.currentStream);
            }
            // The archive stream yields only the current entry's bytes, so the buffer holds just
            // this entry.
            e.currentStream = buffer(e.archive);
            ResourceMetadata md = mdFactory.createMetadata(e.currentStream, path,
                    (int) nextZipEntry.getSize(), null);
            md.put("com.peltara.scan.ResourceMetadata.rootRelativePath", relativePathUri);
            md.put("com.peltara.scan.ResourceMetadata.lastModTime", nextZipEntry.getLastModifiedDate().getTime());
            md.put("com.peltara.scan.ResourceMetadata.containerFullPath", containerFullPath);
            // set inputStream
            InputStream newStream = e.currentStream;
            md.getMediaType();
            Stack<StackableFilter> filterStack;
            if (filterBuilders.isEmpty()) {
                throw new IllegalArgumentException("Empty StackableFilter.Builder list");
            }

            // The first builder wraps the entry buffer and each later one wraps the previous
            // filter's stream, so the top of the stack is the outermost layer.
            filterStack = new Stack<StackableFilter>();
            for (FilterBuilder b : filterBuilders) {
                // Builders are reused across entries and iterators, so their state is cleared
                // before each build.
                b.reset();
                filterStack.push(b.build(newStream));
                newStream = filterStack.peek().get();
            }
            ContainerEntry entry = new ContainerEntry(md, nestedPath, e.depth, filterStack);
            // With maxDepth 1, zip entries at depth 0 open a depth-1 frame, while zip entries
            // inside that frame are returned as plain files.
            if (isDecomposable(md) && e.depth < maxDepth) {
                ArchiveInputStream nested;
                // The nested archive reads through the outermost filter, so every filter sees the
                // bytes the nested reads consume.
                BufferedInputStream nestedBuffer = buffer(filterStack.peek().get());
                try {
                    long size = md.getLong("com.peltara.scan.ResourceMetadata.size");
                    nested = new ZipFileInputStream(nestedBuffer, size);
                } catch (Exception ex) {

                    // The unused buffer goes back to the pool before the entry is returned as an
                    // ordinary file.
                    BufferPool.getInstance().release(nestedBuffer);
                    // Failed to open nested container, return as normal file
                    return entry;
                }

                // The nested container itself is returned once its contents are exhausted
                ArchiveFrame nestedFrame = new ArchiveFrame(nested,
                        nestedPath, relativePathUri, containerFullPath, e.depth + 1, entry);
                // Recorded so that closing the nested frame releases this buffer.
                nestedFrame.sourceStream = nestedBuffer;
                // The loop continues and reads the nested frame's first entry next.
                stack.push(nestedFrame);
            } else {
                return entry;
            }
        }
        // All frames are exhausted.
        return null;
    }

    /** Rethrows any throwable without declaring it */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so checked exceptions pass through next() and buffer
        // without being declared.
        throw (T) thrown;
    }
}
