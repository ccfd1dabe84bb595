package com.peltara.scan.filesystem;

import com.peltara.android.apk.file.PackageSignerEquivalenceHeuristic;
import com.peltara.android.apk.file.SignatureIntegrityValidationHeuristic;
import com.peltara.file.MediaTypeValues;
import com.peltara.scan.BasicScannableResource;
import com.peltara.scan.DuplicatePackageEntryDetector;
import com.peltara.scan.EntryChecker;
import com.peltara.scan.IHeuristic;
import com.peltara.scan.IPolicy;
import com.peltara.scan.IResourceMetadataFactory;
import com.peltara.scan.IScanContext;
import com.peltara.scan.IScannableResource;
import com.peltara.scan.IScanner;
import com.peltara.scan.ResourceMetadata;
import com.peltara.scan.ScannerException;
import com.peltara.scan.file.BasicScannableFile;
import com.peltara.scan.file.ContainerEntry;
import com.peltara.scan.file.ContainerFile;
import com.peltara.scan.file.ContainerIterator;
import com.peltara.scan.file.filter.ContainerFilter;
import com.peltara.scan.file.filter.StackableFilter;
import com.peltara.scan.file.zip.RandomAccessZipFile;
import com.peltara.scan.file.zip.ZipAnomalyDetected;
import com.peltara.scan.file.zip.ZipValidationHeuristic;
import com.peltara.utils.IOUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.tika.mime.MediaType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans one archive: runs the validation heuristics, reads the direct zip entries, reports zip
 * anomalies, then walks nested entries down to getMaxDepth() and applies each entry's policy.
 */
public class ContainerScanner implements IScanner {
    protected ContainerFile file;

    public static final Logger LOG = LoggerFactory.getLogger(ContainerScanner.class);

    // Default filter builders used by derived scanners
    public static final List<StackableFilter.FilterBuilder> FILTER_BUILDERS =
            Arrays.asList((StackableFilter.FilterBuilder) new ContainerFilter.ContainerFilterBuilder());

    public ContainerScanner(ContainerFile file) {
        this.file = file;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.peltara.scan.IScanner#scan(com.peltara.scan.IScanContext)
     */
    @Override
    public void scan(IScanContext context) throws ScannerException {
        ContainerFile container = getContainerFile();
        // Paired with the finishedScanWith in the finally below, which runs even when opening the
        // zip fails.
        context.startingScanWith(this, container, context);

        // Validation heuristics run first; their failures do not stop the scan
        List<IHeuristic> validators = getValidatorsFor(context, container);
        // Only ScannerException is caught, so a validator's failure does not stop the scan. Any
        // other exception leaves scan here, before the try whose finally calls finishedScanWith.
        for (IHeuristic input : validators) {
            try {
                input.evaluate(container, context);
            } catch (ScannerException e) {
                /* Swallow validation exception */
            }
        }

        // Stays null if the constructor throws; the finally passes it to closeQuietly either way.
        RandomAccessZipFile zipFile = null;
        boolean suppressIrregularities;
        try {
            zipFile = new RandomAccessZipFile(container.getFile());

            // True when the property is unset or Boolean.FALSE; any other value skips the entry
            // read here and the iterator anomaly report in iterateOverContainer.
            suppressIrregularities = (context.getProperty("SUPPRESS_ZIP_IRREGULARITIES") == null || context.getProperty("SUPPRESS_ZIP_IRREGULARITIES").equals(Boolean.FALSE)) ? true : false;
            // Read every direct entry so that irregular ones are reported
            if (suppressIrregularities) {
                scanZipEntries(zipFile, container, context);
            }

            /* Raise anomalies if they exist */
            for (ZipAnomalyDetected anomaly : zipFile.getAnomalies()) {
                // Runs after scanZipEntries so anomalies recorded while reading entries can be
                // reported with the rest.
                anomaly.report(container, context, new ZipValidationHeuristic());
            }

            // The zip stays open during the nested walk and is closed only in the finally.
            iterate(container, context);
        } catch (IOException e) {
            throw new ScannerException(e);
        } finally {
            context.finishedScanWith(this, container, context);
            IOUtils.closeQuietly(zipFile);
        }
    }

    /**
     * Scan zip entries
     *
     * @param zipFile
     * @param container
     * @param context
     * @throws ScannerException
     */
    public final void scanZipEntries(RandomAccessZipFile zipFile, ContainerFile container, IScanContext context) throws ScannerException {
        // A null entry ends the loop. A per-entry anomaly is reported and the loop moves on; a
        // per-entry IOException is only logged. An anomaly or IOException from getNextEntry itself
        // aborts with a ScannerException.
        try {
            while (true) {
                RandomAccessZipFile.RAZipEntry entry = zipFile.getNextEntry();
                if (entry == null)
                    break;

                try {
                    // Force an evaluation
                    entry.getInputStream();
                } catch (ZipAnomalyDetected e) {
                    e.report(getContainerFile(), context, new ZipValidationHeuristic());
                } catch (IOException ioe) {
                    LOG.warn("While scanning " + container + " " + ioe);
                }
            }
        } catch (ZipAnomalyDetected e) {
            e.report(getContainerFile(), context, new ZipValidationHeuristic());
            throw new ScannerException(e);
        } catch (IOException ioe) {
            throw new ScannerException(ioe);
        }
    }

    /**
     * Returns the validation heuristics to evaluate against the container. APKs and update.zip archives get the zip,
     * signature integrity and signer equivalence heuristics; other containers get none.
     *
     * @param context
     *            The scan context
     * @param container
     *            The container file being scanned
     * @return The validation heuristics for the container
     */
    public List<IHeuristic> getValidatorsFor(IScanContext context, ContainerFile container) {
        // Only a BasicScannableFile qualifies. The update.zip test is a case-insensitive suffix
        // match, so "/sdcard/OTA-Update.ZIP" with a zip media type gets the heuristics. They run
        // in list order: zip, signature integrity, then signer equivalence.
        ArrayList<IHeuristic> rv = new ArrayList<IHeuristic>();
        boolean isContainer = false;
        if (container instanceof BasicScannableFile) {
            MediaType mediaType = container.getMetadata().getMediaType();
            boolean isApk = MediaTypeValues.APK.equals(mediaType);
            boolean isUpdateZip = MediaType.APPLICATION_ZIP.equals(mediaType) && container.getUri().toLowerCase().endsWith("update.zip");
            if (isApk || isUpdateZip) {
                isContainer = true;
            }
        }
        if (isContainer) {
            rv.add(new ZipValidationHeuristic());
            rv.add(new SignatureIntegrityValidationHeuristic());
            rv.add(new PackageSignerEquivalenceHeuristic());
        }
        return rv;
    }

    /**
     * Build the list of filter builders to pass to the iterator. Subclasses may override this to filter the entries
     * of the container differently.
     *
     * @return
     */
    public List<StackableFilter.FilterBuilder> getFilterBuilders() {
        return FILTER_BUILDERS;
    }

    /**
     * Return the maximum recursive depth when unpacking the archive
     *
     * @return
     */
    public int getMaxDepth() {
        // Passed to the iterator by iterate; subclasses override it to unpack deeper or shallower.
        return 4;
    }

    /**
     * Supply a file entry filter - by default, the container scanner traverses all sub-entries.
     */
    public boolean shouldScan(String name, MediaType mt) {
        // Called with the metadata name after the top-level entry checks. Returning false skips
        // only the entry's policy, so the duplicate detector still sees it.
        return true;
    }

    /**
     * Iterator the zip files and scan the children.
     *
     * @param container
     * @param context
     * @param entryIterator
     */
    public void iterateOverContainer(ContainerFile container, IScanContext context, ContainerIterator entryIterator) {
        // Note, we don't close the iterator because we don't own it.
        // Keep a list of outstanding heuristics
        ArrayList<EntryChecker> heuristics = new ArrayList<EntryChecker>();
        // Same APK / update.zip test as getValidatorsFor; only those containers get the duplicate
        // entry check.
        boolean isContainer = false;
        if (container instanceof BasicScannableFile) {
            MediaType mediaType = container.getMetadata().getMediaType();
            boolean isApk = MediaTypeValues.APK.equals(mediaType);
            boolean isUpdateZip = MediaType.APPLICATION_ZIP.equals(mediaType) && container.getUri().toLowerCase().endsWith("update.zip");
            if (isApk || isUpdateZip) {
                isContainer = true;
            }
        }
        if (isContainer) {
            heuristics.add(new DuplicatePackageEntryDetector(context, container));
        }
        ContainerEntry stream = null;
        while ((stream = entryIterator.next()) != null) {
            ResourceMetadata metadata = stream.getMetadata();
            String name = stream.getUri();
            MediaType mediaType = metadata.getMediaType();
            String metadataName = metadata.getString("com.peltara.scan.ResourceMetadata.name");

            // Only top level entries are checked by the entry heuristics
            if (stream.depth == 0) {
                for (EntryChecker heuristic : heuristics) {
                    heuristic.check(metadataName, metadata);
                }
            }

            if (!shouldScan(metadataName, mediaType)) {
                continue;
            }

            IScannableResource parent;
            BasicScannableResource scn;
            // A damaged entry skips only itself; the loop goes on to the next entry.
            try {
                parent = entryIterator.getCurrentContainer();
                scn = stream.getScannableStream();
            } catch (IOException e) {
                /* This can happen with damaged zips. */
                LOG.warn("Skipping " + name + ": " + e.getMessage());
                continue;
            }

            scn.setMetadata(metadata);
            if (parent != null) {
                scn.setParent(parent);
            } else
                scn.setParent(container); // Without a current container the entry belongs to the scanned container

            // Throwable is caught so one failing entry cannot stop the rest. finishedScanWith
            // still runs for each entry.
            try {
                /* Start scanning */
                context.startingScanWith(this, scn, context);

                /* Apply all policies that this container can handle. */
                executePolicy(scn, context);
            } catch (Throwable e) {
                LOG.warn("While scanning " + name + " [" + e.getClass().getName() + ":" + e.getMessage() + "]");
            } finally {
                context.finishedScanWith(this, scn, context);
            }
        }
        boolean suppressIrregularities = (context.getProperty("SUPPRESS_ZIP_IRREGULARITIES") == null || context.getProperty("SUPPRESS_ZIP_IRREGULARITIES").equals(
                Boolean.FALSE)) ? true : false;
        // Iterator anomalies are reported against the scanner's container, not the nested one they
        // came from.
        if (suppressIrregularities) {
            for (ZipAnomalyDetected anomaly : entryIterator.getAnomalies()) {
                anomaly.report(getContainerFile(), context, new ZipValidationHeuristic());
            }
        }
    }

    /**
     * A null policy means nothing runs. policy.execute is serialized on the context's lock, so
     * policies never run concurrently across scanners sharing that context.
     */
    public void executePolicy(IScannableResource resource, IScanContext context) throws ScannerException {
        /* Tell the context that we are starting our scan */
        context.startingScanWith(this, resource, context);

        /* Create and execute any policy that is associated with this resource */
        IPolicy policy = context.getPolicyFactory().forResource(resource);
        if (policy != null) {
            synchronized (context.getPolicyExecutionLock()) {
                policy.execute(resource, context);

            }
        }
    }

    public ContainerFile getContainerFile() {
        return file;
    }

    /**
     * Create a container iterator over the given container.
     *
     * @param container
     * @param scanContext
     * @param metadataFactory
     * @param filterBuilders
     * @param maxDepth
     * @return
     */
    public ContainerIterator createContainerIterator(ContainerFile container, IScanContext scanContext, IResourceMetadataFactory metadataFactory,
            List<StackableFilter.FilterBuilder> filterBuilders, int maxDepth) {
        // Subclasses override this to supply another iterator; the depth and filters come from
        // getMaxDepth and getFilterBuilders.
        return new ContainerIterator(container, filterBuilders, metadataFactory, maxDepth);
    }

    /**
     * Iterate over the contents of the container, down to the depth given by getMaxDepth().
     *
     * @param container
     * @param context
     */
    public void iterate(ContainerFile container, IScanContext context) {
        // We start by instantiating an iterator using the resource metadata factory
        try (ContainerIterator iter = createContainerIterator(container, context, context.getResourceMetadataFactory(), getFilterBuilders(), getMaxDepth());) {
            // Run through the generated stream entries
            iterateOverContainer(container, context, iter);
        }
    }

    public void setFile(ContainerFile file) {
        this.file = file;
    }
}
