package com.peltara.android.apk.file;

import com.peltara.android.apk.ApkType;
import com.peltara.android.apk.file.apksigning.SignatureV4;
import com.peltara.android.apk.file.apksigning.ApkSigningBlock;
import com.peltara.android.apk.file.apksigning.SigningBlockRange;
import com.peltara.android.apk.file.apksigning.SigningBlockException;
import com.peltara.android.apk.file.apksigning.SignatureVerificationException;
import com.peltara.android.apk.file.util.ChunkDigestUtil;
import com.peltara.android.apk.file.util.ChunkDigestUtil.ChunkRange;
import com.peltara.android.apk.layout.Layout;
import com.peltara.android.apk.manifest.Manifest;
import com.peltara.android.apk.manifest.ManifestException;
import com.peltara.android.apk.manifest.ManifestFeatures;
import com.peltara.android.apk.manifest.MetaDataEntry;
import com.peltara.android.xml.ChunkHeader;
import com.peltara.android.xml.ResourceTable;
import com.peltara.android.xml.XmlException;
import com.peltara.android.xml.ResourcePackage;
import com.peltara.file.MediaTypeValues;
import com.peltara.scan.BasicScannableResource;
import com.peltara.scan.IResourceMetadataFactory;
import com.peltara.scan.file.ContainerFile;
import com.peltara.scan.file.PackageInfo2;
import com.peltara.scan.file.PackagedResource;
import com.peltara.scan.file.zip.EndOfCentralDirectory;
import com.peltara.scan.file.zip.RandomAccessZipFile;
import com.peltara.scan.file.zip.RandomAccessZipFile.RAZipEntry;
import com.peltara.scan.file.zip.SegmentInputStream;
import com.peltara.scan.file.zip.ZipAnomalyDetected;
import com.peltara.security.crypto.CryptoProvider;
import com.peltara.utils.BinaryInputStream;
import com.peltara.utils.MissingEntryException;
import com.peltara.utils.Sha1Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParserException;

import static com.peltara.utils.IOUtils.closeQuietly;

/**
 * This class provides an interface to parsing APK files.
 */
public class ApkFile extends ContainerFile implements PackagedResource
{
    public static final Logger log = LoggerFactory.getLogger(ApkFile.class);

    /**
     * Various file extensions for signature files found in an APK.
     */
    public static final String[] signatureFileExtensions = new String[]{".RSA", ".DSA", ".EC"};

    public Manifest manifest = null;

    public ResourceTable resources = null;

    public BasicScannableResource manifestResource = null;

    public byte[] fileHash = null;

    public byte[] contentDigest = null;

    public byte[][] signatures = null;

    public byte[][] signers = null;

    public LinkedList<X509Certificate> certificates = null;

    public Optional<ApkSigningBlock> apkSigningBlock = null;

    public Optional<SignatureV4> signatureV4 = null;

    public ApkType apkType = null;

    // Only on the main apk (if this is a base apk)
    public final ArrayList<ApkFile> splits = new ArrayList<>();

    /* PUBLIC INTERFACE */
    /**
     * Instantiate an APK file representation from the provided path.
     *
     * @param path the path to the APK file.
     * @throws FileNotFoundException if the file was not found in the local filesystem.
     */
    public ApkFile(final String path) throws FileNotFoundException
    {
        this(new File(path));
    }

    /**
     * Instantiate an APK file representation from the provided path.
     *
     * @param path the path to the APK file.
     * @param hash the SHA1 hash of the APK file
     * @throws FileNotFoundException if the file was not found in the local filesystem.
     */
    public ApkFile(final String path, final byte[] hash) throws FileNotFoundException
    {
        this(new File(path));
        // The supplied hash is stored as it is and is never recomputed from the file.
        this.fileHash = hash;
    }

    /**
     * Instantiate an APK file representation from the provided {@link File} object.
     *
     * @param file {@link File} object representing the APK file.
     * @throws FileNotFoundException if the file was not found in the local filesystem.
     */
    public ApkFile(final File file) throws FileNotFoundException
    {
        super(file, MediaTypeValues.APK);
    }

    /**
     * Add the specified {@link ApkFile} as a split of this {@link ApkFile}
     *
     * @param split the split to add
     * @return itself for chaining
     */
    public ApkFile addSplitPackage(ApkFile split)
    {
        splits.add(split);

        // Merging here happens only when the table is already loaded. Otherwise getResources
        // merges every split when it first builds the table, so each split's packages are merged
        // exactly once.
        if (resources != null)
        {
            // If the cached resource-table was already initialized, then take the new resources from the
            // new split and merge them with the current resource-table.
            ResourceTable rt = split.getResources();
            for (ResourcePackage p : (Collection<ResourcePackage>) rt.packagesById.values())
            {
                resources.mergePackage(p);
            }
        }

        return this;
    }

    /**
     * Attempt to create and populate appropriate ManifestMetaData for the manifest contained within
     * this APK.
     *
     * @param factory ResourceMetaDataFactory to create metadata with
     * @throws com.peltara.android.apk.manifest.ManifestException if there was an error finding or
     *                                                            loading the manifest.
     */
    public void createManifestMetadata(IResourceMetadataFactory factory)
            throws ManifestException
    {
        // This reads the manifest field directly, so getManifest must have been called first.
        RandomAccessZipFile zip = null;
        try {
            zip = openZipFile();
            RAZipEntry entry;
            try {
                do {
                    entry = zip.getNextEntry();
                } while (entry != null && !entry.getName().equals("AndroidManifest.xml"));
            } catch (EOFException eof) {
                entry = null;
            }
            if (entry == null) {
                throw new MissingEntryException("Missing entry: " + "AndroidManifest.xml");
            }
            BufferedInputStream bis = new BufferedInputStream(entry.getInputStream());
            // The entry size is narrowed to int before it is passed on.
            manifest.populateMetadata(factory, bis, (int) entry.getSize());

        } catch (IOException e) {
            throw new ManifestException("Failed to create manifest metadata: " + e.getMessage());
        } finally {
            closeQuietly(zip);
        }
    }

    public ApkType getApkType()
    {
        // The result is cached, including UNKNOWN, so detection runs at most once per instance.
        if (apkType == null)
        {
            // First, grab additional metadata (if present)
            try
            {
                Manifest mf = getManifest();
                ManifestFeatures mf2 = getManifest().features;
                // When the manifest has no features, every check below is skipped and the fallback
                // at the end decides the type.
                if (mf2 != null)
                {
                    // Dynamic APK?
                    if (mf2.fusedModules == null)
                    {
                        // A null fusedModules means it has not been looked up yet. The Optional
                        // lookup result is stored on the features object so later calls reuse it.
                        // stampType is handled the same way.
                        mf2.fusedModules = mf2.findMetaData("com.android.dynamic.apk.fused.modules");
                    }
                    if (mf2.fusedModules.isPresent())
                    {
                        // The checks run in a fixed order, and the first match wins: fused
                        // modules, standalone stamp, distribution stamp or flag, vending splits
                        // metadata, and finally the absence of the feature flag.
                        apkType = ApkType.MULTI;
                    }
                    else
                    {
                        // Standalone?
                        if (mf2.stampType == null)
                        {
                            mf2.stampType = mf2.findMetaData("com.android.stamp.type");
                        }
                        if (mf2.stampType.isPresent() && mf2.stampType.get().equals("STAMP_TYPE_STANDALONE_APK"))
                        {
                            apkType = ApkType.STANDALONE;
                        }
                        else
                        {
                            // No stamp type or not standalone, what about distribution?
                            if (mf2.stampType == null)
                            {
                                mf2.stampType = mf2.findMetaData("com.android.stamp.type");
                            }
                            // Both the distribution stamp and the distribution flag decide between
                            // feature and base using only the manifest's isSplit.
                            if ((mf2.stampType.isPresent() && mf2.stampType.get().equals("STAMP_TYPE_DISTRIBUTION_APK")) || mf2.distributionFlag)
                            {
                                // Determine if base or split
                                apkType = mf.isSplit ? ApkType.SPLIT_FEATURE : ApkType.SPLIT_BASE;
                            }
                            else
                            {
                                // Determine split
                                Optional<MetaDataEntry> vendingMeta = mf2.metaDataEntries.stream().filter(md -> md.name.equals("com.android.vending.splits")).findFirst();
                                // When neither this metadata nor the distribution markers are
                                // present but the feature flag is set, apkType stays null here and
                                // the fallback below decides it.
                                if (vendingMeta.isPresent())
                                {
                                    // Dynamic Feature Split
                                    apkType = mf.isSplit ? ApkType.SPLIT_FEATURE : ApkType.SPLIT_BASE;
                                }
                                else
                                if (!mf2.hasFeatureFlag)
                                {
                                    // Traditional Configuration Split
                                    apkType = ApkType.SPLIT_CONFIG;
                                }
                            }
                        }
                    }
                }
                // If this is still null, then this is most likely a traditional APK
                if (apkType == null)
                {
                    // Here isSplit alone picks between SPLIT_FEATURE and STANDALONE.
                    apkType = mf.isSplit ? ApkType.SPLIT_FEATURE : ApkType.STANDALONE;
                }
            }
            catch (Exception e)
            {
                log.error("Error detecting APK type", e);
                // Any failure, including a missing or unparsable manifest, is logged and fixes the
                // type as UNKNOWN.
                apkType = ApkType.UNKNOWN;
            }
        }

        return apkType;
    }

    /**
     * Computes the "content digest" of the apk: the SHA-256 chunked digest of the apk as used by
     * the v2 and v3 apk signing mechanisms, with any APK signing block left out.
     */
    public byte[] getContentDigest() throws IOException, DigestException
    {
        if (contentDigest == null) {
            SigningBlockRange regionInfo;
            if (hasApkSigningBlock()) {
                // We can use the information in an APK signing block if there is one
                regionInfo = getApkSigningBlock().get().handler;
            } else {
                // Obtain the required region information from the zip data structure
                RandomAccessZipFile zip = null;
                try {
                    zip = openZipFile();
                    EndOfCentralDirectory eocd = zip.getEndOfCentralDirectory();
                    long eocdStart = eocd.getCentralDirectoryOffset();
                    // With no signing block, the block start and end are both the central
                    // directory offset, so the first and second sections meet and nothing is
                    // skipped. The third argument is where the EOCD record begins, and the
                    // sections below use it as the end of the central directory.
                    regionInfo = new SigningBlockRange(
                            eocdStart, // No signing block: it starts and ends at the central directory
                            eocdStart,
                            eocd.recordOffset,
                            (eocd.buffer.getShort(20) & 0xffff) + 22
                    );
                }
                finally {
                    closeQuietly(zip);
                }
            }

            // These are the three sections that are digested, in this order: the bytes before the
            // signing block, the central directory, and the EOCD record. The signing block itself
            // is never part of the digest.
            ChunkRange[] zipSections = {
                    new ChunkRange(0, regionInfo.blockStart),
                    new ChunkRange(regionInfo.blockEnd, regionInfo.centralDirectoryOffset),
                    new ChunkRange(regionInfo.centralDirectoryOffset,
                            regionInfo.centralDirectoryOffset + regionInfo.endOfCentralDirectorySize)
            };

            // Count the total number of chunks to be processed (1 MiB chunks)
            long totalChunkCount = 0;
            for (ChunkRange range : zipSections) {
                long size = range.end - range.start;
                // This is ceiling division into 1 MiB chunks. For example, 2.5 MiB gives 3 chunks,
                // and an empty section gives 0.
                long chunkCount = (size + 1048576L - 1) / 1048576L;
                totalChunkCount += chunkCount;
            }

            // This limit keeps 32 * totalChunkCount + 5 inside an int, so the buffer size below
            // cannot overflow.
            if (totalChunkCount >= 2097151) {
                throw new DigestException("Too many chunks to be processed: " + totalChunkCount);
            }

            // Allocate a buffer for all the chunk digests
            byte[] digestsBuffer = new byte[1 + 4 + 32 * (int) totalChunkCount];
            // The layout is one marker byte, then the chunk count as a 4-byte little-endian value
            // at offset 1, then one 32-byte SHA-256 digest per chunk starting at offset 5.
            digestsBuffer[0] = 90;
            ChunkDigestUtil.putLittleEndian(digestsBuffer, (int) totalChunkCount, 1);

            // Prepare a chunk to be tacked onto the start of each input chunk
            byte[] chunkPrefix = new byte[1 + 4];
            // The prefix is one marker byte (-91 is 0xa5 as a signed byte) and then the chunk size
            // as 4 little-endian bytes at offset 1. The size is rewritten for every chunk.
            chunkPrefix[0] = -91;

            // Prepare to read from the file a chunk at a time
            int chunkNum = 0;
            int zipRegionIndex = 0;
            boolean inspectedZipBefore = false;
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                throw new DigestException("Failed to get a Message Digest instance for " + "SHA-256");
            }
            RandomAccessFile raf = openRandomFile("r");

            try {
                // The stream covers the file from offset 0 through the end of the EOCD record. It
                // is read strictly in order, so the signing block must be skipped after section 0
                // for the later sections to line up.
                SegmentInputStream zipSectionInput = new SegmentInputStream(raf, 0, (int) regionInfo.centralDirectoryOffset + regionInfo.endOfCentralDirectorySize);
                for (ChunkRange range : zipSections) {
                    Long remainderSize = range.end - range.start;
                    while (remainderSize > 0) {
                        int sizeToCheck = (int) Math.min(remainderSize, 1048576L);
                        ChunkDigestUtil.putLittleEndian(chunkPrefix, sizeToCheck, 1);
                        digest.update(chunkPrefix);
                        byte[] chunkData = new byte[sizeToCheck];
                        zipSectionInput.read(chunkData, 0, sizeToCheck);
                        // Now that the signature has been extracted, pretend is was not present for the purposes of the digest
                        if (zipRegionIndex == 2 && !inspectedZipBefore) {
                            // Central directory offset field of the EOCD record
                            ChunkDigestUtil.putLittleEndian(chunkData, (int) regionInfo.blockStart, 16);
                            // The EOCD record is at most 22 + 65535 bytes, so it always fits in
                            // the first chunk of section 2. Offset 16 of that chunk is the central
                            // directory offset field. It is rewritten to the block start so the
                            // digest matches a file with no signing block. Only the in-memory copy
                            // changes, and the flag limits this to that first chunk.
                            inspectedZipBefore = true;
                        }
                        // Compute the digest for this chunk and add it to the overall computation.
                        digest.update(chunkData);
                        // digest() writes this chunk's 32 bytes at offset 5 + 32 * chunkNum and
                        // also resets the digest. Each chunk digest therefore covers only its own
                        // prefix and data.
                        digest.digest(digestsBuffer, 1 + 4 + 32 * chunkNum, 32);
                        chunkNum++;
                        remainderSize -= sizeToCheck;
                    }
                    // Skip any bytes that belong to the signature section
                    if (zipRegionIndex == 0) {
                        // This runs only after section 0, and jumps the stream from the block
                        // start to the block end. When there is no signing block the skip is zero
                        // bytes.
                        zipSectionInput.skip(regionInfo.blockEnd - regionInfo.blockStart);
                    }
                    zipRegionIndex += 1;
                }
            } finally {
                closeQuietly(raf);
            }

            // For the final result, put the computed chunk digests through the hash function
            MessageDigest finalDigest;
            try {
                finalDigest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                throw new DigestException("Failed to get a Message Digest instance for " + "SHA-256");
            }
            // The result is SHA-256 over the marker byte, the count and all chunk digests. It is
            // cached in contentDigest, and later calls return it without rereading the file.
            contentDigest = finalDigest.digest(digestsBuffer);
        }
        return contentDigest;
    }

    /**
     * Returns the Manifest object containing AndroidManifest.xml metadata for this APKFile.
     *
     * @throws ManifestException if there was an error getting the manifest file
     */
    public Manifest getManifest() throws ManifestException
    {
        return getManifest(false);
    }

    /**
     * Returns the Manifest object containing AndroidManifest.xml metadata for this APKFile.
     *
     * @param requireResources if true, the manifest is loaded with the resource table.
     * @throws ManifestException if there was an error getting the manifest file
     */
    public Manifest getManifest(boolean requireResources) throws ManifestException
    {
        // A manifest loaded without resources is replaced the first time resources are required. A
        // manifest loaded with resources satisfies both forms of the call.
        if (manifest == null || (requireResources && !manifest.hasResources))
        {
            RandomAccessZipFile zip = null;
            try {
                zip = openZipFile();
                RAZipEntry entry;
                try {
                    do {
                        entry = zip.getNextEntry();
                    } while (entry != null && !entry.getName().equals("AndroidManifest.xml"));
                } catch (EOFException eof) {
                    // Reaching the end of the archive while scanning is treated the same as the
                    // entry being absent.
                    entry = null;
                }
                if (entry == null) {
                    throw new MissingEntryException("Missing entry: " + "AndroidManifest.xml");
                }
                InputStream inputStream = entry.getInputStream();
                // getResources opens its own zip, so it is separate from the one held open here.
                manifest = requireResources ? new Manifest(inputStream, getResources()) : new Manifest(inputStream);
            } catch (final IOException ioe) {
                throw new ManifestException("Error loading manifest", ioe);
            } finally {
                closeQuietly(zip);
            }
        }

        return manifest;
    }

    public BasicScannableResource getManifestResource()
    {
        if (manifestResource == null)
        {
            manifestResource = new BasicScannableResource(getUri() + "/AndroidManifest.xml");
            // Like createManifestMetadata, this uses the manifest field directly and needs a prior
            // getManifest call. The resource is built only once.
            manifestResource.setMetadata(manifest.metadata);
            manifestResource.setParent(this);
        }

        return manifestResource;
    }

    /**
     * Retrieve the package name for this APK
     *
     * @return the package name
     * @throws ManifestException if there was an error getting the manifest file
     */
    public String getPackageName() throws ManifestException
    {
        return getManifest().packageName;
    }

    /**
     * Retrieves the string resource table for this APK.
     *
     * @return Parsed entry for the "resources.arsc" file within the APK.
     */
    public ResourceTable getResources()
    {
        if (resources == null)
        {
            RandomAccessZipFile zip = null;
            try
            {
                zip = openZipFile();
                RAZipEntry entry;
                try
                {
                    do
                    {
                        entry = zip.getNextEntry();
                    } while (entry != null && !entry.getName().equals("resources.arsc"));
                }
                catch (EOFException eofe)
                {
                    entry = null;
                }
                if (entry == null)
                {
                    throw new MissingEntryException("Missing entry: " + "resources.arsc");
                }

                InputStream is = entry.getInputStream();
                ResourceTable table = new ResourceTable();
                try
                {
                    BinaryInputStream dis = new BinaryInputStream(is);

                    ChunkHeader header = new ChunkHeader();
                    header.read(dis, true);

                    // 2 is the resource table chunk type
                    if (header.type == 2)
                    {
                        try
                        {
                            table.parseTable(dis);
                        }
                        catch (EOFException eofe)
                        {
                            // A truncated table keeps whatever was parsed so far.
                        }
                    }
                }
                catch (XmlException xe)
                {
                    // This wrapped exception is caught by the outer handler, which logs it and
                    // caches an empty table. getResources itself never throws it.
                    XmlPullParserException xppe = new XmlPullParserException("Encountered invalid chunk during parse");
                    xppe.initCause(xe);
                    throw xppe;
                }
                resources = table;
            }
            catch (Exception e)
            {
                if (e instanceof MissingEntryException)
                {
                    // A missing resources.arsc is logged only at debug level. Every other failure
                    // is logged as an error.
                    log.debug(e.getMessage());
                }
                else
                {
                    log.error("Failed to load " + "resources.arsc", e);
                }

                // After a failure an empty table is cached, so later calls return it and do not
                // reopen the zip. Splits are still merged into it below.
                resources = new ResourceTable(); // Prevent further retries
            }
            finally
            {
                closeQuietly(zip);
            }

            // Get resources from any splits into the same resource table
            for (ApkFile split: splits)
            {
                // Each split builds and caches its own table first. Its packages are then merged
                // into this one in the order the splits were added.
                ResourceTable rt = split.getResources();
                for (ResourcePackage p : (Collection<ResourcePackage>) rt.packagesById.values())
                {
                    resources.mergePackage(p);
                }
            }
        }

        return resources;
    }

    /**
     * Retrieve the version code for this APK
     *
     * @return the version code
     * @throws ManifestException if there was an error getting the manifest file
     */
    public String getVersionCode() throws ManifestException
    {
        return getManifest().versionCode;
    }

    /**
     * Retrieve the version name for this APK, if one is set in the manifest.
     *
     * @return the version name, or null if one is not set.
     * @throws ManifestException if there was an error getting the manifest file
     */
    public String getVersionName() throws ManifestException
    {
        return getManifest().versionName;
    }

    /**
     * Parse the package name and version from the APK and return an {@link PackageInfo2} identifying it.
     *
     * @return a PackageInfo2 identifying this APK.
     */
    @Override
    public List<PackageInfo2> getPackages()
    {
        List<PackageInfo2> packages;
        try {
            packages = Collections.singletonList(
                    new PackageInfo2(getPackageName(), getVersionCode()));
        } catch (ManifestException e) {
            log.error("Failed to obtain APK package name/version", e);
            // A manifest failure yields an empty list rather than an exception.
            packages = Collections.emptyList();
        }

        return packages;
    }

    /**
     * Returns a string representation of this ApkFile.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getUri());
        // This only reports manifest details that are already loaded and never triggers parsing.
        // The closing bracket is always appended.
        if (manifest == null)
        {
            sb.append(" - [manifest unavailable] - ");
        }
        else
        {
            try
            {
                Manifest manifest = getManifest();
                sb.append(" - [min=")
                    .append(manifest.minSdkVersion)
                    .append(" target=")
                    .append(manifest.targetSdkVersion)
                    .append("] - ")
                    .append(getPackageName())
                    .append(" - ");
            }
            catch (ManifestException e)
            {
                log.error("Failed to get manifest");
                sb.append(" - [manifest unavailable] - ");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Reads in all of the files in the APK, looking for signature files.
     *
     * @return the signature data
     * @throws IOException
     */
    public final byte[] readSignatureFile() throws IOException
    {
        RandomAccessZipFile zip = null;
        try
        {
            zip = openZipFile();
            RAZipEntry entry;
            // Entries are scanned in archive order. The first META-INF entry ending in one of the
            // listed extensions (case-sensitive) is returned, and null means none was found.
            while ((entry = zip.getNextEntry()) != null)
            {
                if (entry.getName().startsWith("META-INF/"))
                {
                    for (String sigFileExt : signatureFileExtensions)
                    {
                        if (entry.getName().endsWith(sigFileExt))
                        {
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            byte[] buf = new byte[8192];
                            int count;
                            InputStream in = entry.getInputStream();
                            while ((count = in.read(buf)) > 0)
                            {
                                bos.write(buf, 0, count);
                            }
                            return bos.toByteArray();
                        }
                    }
                }
            }
            return null;
        }
        finally
        {
            closeQuietly(zip);
        }
    }

    /**
     * Reads an APK using an optimized approach that can quickly determine whether the APK has
     * an APK signing block but does not do any signature verification.
     */
    public final ApkSigningBlock readApkSigningBlock() throws SigningBlockException, SignatureVerificationException, IOException
    {
        RandomAccessFile raf = null;
        RandomAccessZipFile zip = null;
        try
        {
            // Open the RAF and locate the end of central directory
            raf = new RandomAccessFile(getFile(), "r");
            zip = openZipFile();
            EndOfCentralDirectory eocd = zip.getEndOfCentralDirectory();

            long centralDirOffset = eocd.getCentralDirectoryOffset();
            // An offset below 32 cannot hold the length and magic footer in front of the central
            // directory.
            if (centralDirOffset < 32)
            {
                // Can't have enough space for an ApkSigningBlock
                return null;
            }

            // Determine if there is an ApkSigningBlock

            ByteBuffer magic_footer = ByteBuffer.allocate(ApkSigningBlock.MAGIC_LENGTH + 8);
            magic_footer.order(ByteOrder.LITTLE_ENDIAN);
            raf.seek(centralDirOffset - magic_footer.capacity());
            // The footer holds the 8-byte block length at offset 0, followed by the magic as two
            // little-endian longs at offsets 8 and 16. It ends exactly at the central directory
            // offset.
            raf.readFully(magic_footer.array(), magic_footer.arrayOffset(), magic_footer.capacity());

            // Low and high halves of the signing block magic
            if (2334950737559900225L != magic_footer.getLong(8) ||
                    3617552046287187010L != magic_footer.getLong(16))
            {
                // There is no ApkSigningBlock in this APK
                return null;
            }

            // Read in the ApkSigningBlock

            // Make sure the ApkSigningBlock structure looks sane
            long block_length = magic_footer.getLong(0);
            // The declared length does not include the leading 8-byte length field. It must cover
            // at least the footer. The upper bound keeps block_length + 8 inside an int.
            if (block_length < magic_footer.capacity() || block_length > Integer.MAX_VALUE - 8)
            {
                throw new SigningBlockException("Declared signing block length is out of acceptable range: " + block_length);
            }
            // For example, a declared length of 4088 gives a 4096-byte block ending at the central
            // directory.
            int totalSize = (int) (block_length + 8);
            long blockOffset = centralDirOffset - totalSize;
            if (blockOffset < 0)
            {
                throw new SigningBlockException("Signing block offset is out of range: " + blockOffset);
            }

            // Read in the block itself
            ByteBuffer paddedBlock = ByteBuffer.allocate(totalSize);
            paddedBlock.order(ByteOrder.LITTLE_ENDIAN);
            raf.seek(blockOffset);
            raf.readFully(paddedBlock.array(), paddedBlock.arrayOffset(), paddedBlock.capacity());
            // Leading block length, read but not checked
            paddedBlock.getLong(0);

            // Anomaly codes of the zip entries are read but not used
            for (ZipAnomalyDetected zipAnomalyDetected : zip.getAnomalies())
            {
                int code = zipAnomalyDetected.code;
            }

            // Return an ApkSigningBlock
            SigningBlockRange sigBlockRegion = new SigningBlockRange(
                    blockOffset,
                    centralDirOffset,
                    eocd.recordOffset,
                    (eocd.buffer.getShort(20) & 0xffff) + 22
            );
            // The range runs from the block start to the central directory offset, which is the
            // block end. The EOCD offset and record size are derived the same way as in
            // getContentDigest.
            return new ApkSigningBlock(paddedBlock, sigBlockRegion);
        }
        finally
        {
            closeQuietly(zip);
            closeQuietly(raf);
        }
    }

    /**
     * Passes a byte array containing one or more certificates to the Java
     * CertificateFactory class. adds the public key and signature hashes
     * of these certificates to the signers and signatures member variables
     * to be retrieved later by getSigners() and getSignatures().
     *
     * @param signature a raw byte array containing one or more certificates
     * @throws CertificateException error parsing certificates
     */
    public final void parseCertificates(byte[] signature) throws CertificateException
    {
        CertificateFactory factory;
        Collection<? extends Certificate> certCollection;

        try {
            factory = CertificateFactory.getInstance("X.509");
            certCollection = factory.generateCertificates(new ByteArrayInputStream(signature));
        } catch (CertificateException e) {
            // if we hit a CertificateException, try parsing it again
            // with the default security provider of CryptoProvider.
            factory = CertificateFactory.getInstance("X.509", CryptoProvider.getDefaultSecurityProvider());
            certCollection = factory.generateCertificates(new ByteArrayInputStream(signature));
        }

        // create arrays that are the size of the number of certificates present
        // so we can store each hashed signature and signer.
        signatures = new byte[certCollection.size()][];
        signers = new byte[certCollection.size()][];

        // The index advances only when both hashes succeed. After an IOException the next
        // certificate reuses the slot, and trailing slots stay null.
        int arrIndex = 0;

        for (Object certObj : certCollection)
        {
            X509Certificate cert = (X509Certificate) certObj;
            // The certificates list must already exist, because loadCertificates creates or clears
            // it first. Each call appends to it and replaces both arrays.
            certificates.add(cert);

            try
            {
                // signers holds the SHA-1 of each encoded public key, and signatures holds the
                // SHA-1 of each certificate's signature bytes, both in the same order.
                byte signer[] = Sha1Utils.getSha1Hash(
                        new ByteArrayInputStream(cert.getPublicKey().getEncoded()));
                signers[arrIndex] = signer;

                byte signatureHash[] = Sha1Utils.getSha1Hash(
                        new ByteArrayInputStream(cert.getSignature()));
                signatures[arrIndex] = signatureHash;

                arrIndex++;
            }
            catch (NoSuchAlgorithmException e)
            {
                // SHA-1 is a standard algorithm, so this is not expected.
                throw new IllegalStateException("SHA1 hash is not available.");
            }
            catch (IOException e)
            {
                log.warn("Could not retrieve signer hashes from " + getUri(), e);
            }
        }
    }

    /**
     * Returns all the layouts contained in this APK.
     */
    @SneakyThrows
    public List<Layout> getLayouts()
    {
        LinkedList<Layout> layouts = new LinkedList<Layout>();
        RandomAccessZipFile zip = null;
        try
        {
            zip = openZipFile();
            RAZipEntry zipEntry;
            while ((zipEntry = zip.getNextEntry()) != null)
            {
                if (zipEntry.getName().startsWith("res/layout/"))
                {
                    try
                    {
                        // A layout that fails to parse is logged and left out, and the remaining
                        // entries are still read.
                        layouts.add(new Layout(zipEntry.getInputStream()));
                    }
                    catch (XmlException | XmlPullParserException e)
                    {
                        log.error(String.format("While scanning %s: %s", getUri(), e.getMessage()));
                    }
                }
            }
        }
        finally
        {
            closeQuietly(zip);
        }

        return layouts;
    }

    public final Date getEntryLastModifiedDate(String pattern) throws IOException
    {
        Date modDate;
        RandomAccessZipFile zip = null;
        try {
            zip = openZipFile();
            RAZipEntry entry;
            do {
                entry = zip.getNextEntry();
            } while (entry != null && !entry.getName().matches(pattern));
            if (entry != null) {
                modDate = entry.getLastModifiedDate();
            } else {
                modDate = null;
            }

        } catch (Exception e) {
            // Every failure, including a malformed pattern, is wrapped as an IOException.
            throw new IOException(e);
        } finally {
            closeQuietly(zip);
        }
        return modDate;
    }

    /**
     * Loads and decodes all certificates associated with this APK.
     */
    public final void loadCertificates()
    {
        try
        {
            if (certificates == null)
            {
                certificates = new LinkedList<X509Certificate>();
            }
            else
            {
                // The list is cleared so that a reload does not duplicate entries.
                certificates.clear();
            }

            byte[] signatureFileData = readSignatureFile();
            // With no signature file, signatures and signers stay null, so their getters reload on
            // every call.
            if (signatureFileData != null)
            {
                try
                {
                    parseCertificates(signatureFileData);
                }
                catch (CertificateException e)
                {
                    log.error("Could not load cert", e);
                }
            }
        }
        catch (IOException e)
        {
            log.warn("While loading " + file, e);
        }
    }

    /**
     * Returns the date this APK was last compiled, from the classes.dex file.
     */
    public Date getCompilationDate() throws IOException
    {
        return getEntryLastModifiedDate("classes\\.dex");
    }

    /**
     * Returns the manifest signature date, from the META-INF/*.SF file.
     */
    public Date getSignatureDate() throws IOException
    {
        return getEntryLastModifiedDate("META-INF\\/.*\\.SF");
    }

    public byte[] getFileHash()
    {
        if (fileHash == null)
        {
            // loadSha1 returns null on any failure, so the next call tries again.
            fileHash = loadSha1();
        }
        return fileHash;
    }

    public List<X509Certificate> getCertificates()
    {
        if (certificates == null)
        {
            loadCertificates();
        }
        return certificates;
    }

    public byte[][] getSignatures()
    {
        if (signatures == null)
        {
            loadCertificates();
        }
        return signatures;
    }

    public byte[][] getSigners()
    {
        if (signers == null)
        {
            loadCertificates();
        }
        return signers;
    }

    public List<ApkFile> getSplits() {
        return splits;
    }

    public byte[] loadSha1()
    {
        FileInputStream is = null;
        try
        {
            is = new FileInputStream(file);
            return Sha1Utils.getSha1Hash(is);
        }
        catch (Throwable t)
        {
            log.warn("Failed to obtain hash for " + file, t);
        }
        finally
        {
            closeQuietly(is);
        }
        return null;
    }


    // Make sure we close open file references
    @Override
    public void close()
    {
        // Clearing the manifest makes a later getManifest parse it again. Each split is closed as
        // well.
        manifest = null;
        for (ApkFile split: splits) {
            closeQuietly(split);
        }
        super.close();
    }

    /**
     * Returns true if this APK file appears to be signed with an apk signing block.
     */
    public boolean hasApkSigningBlock()
    {
        return getApkSigningBlock().isPresent();
    }

    /**
     * Returns true if this APK file appears to be signed with an APK signature scheme v2
     * signature block.
     */
    @Deprecated
    public boolean hasV2Signature()
    {
        // This is true for any APK signing block, not only one carrying a v2 signature.
        return hasApkSigningBlock();
    }

    /**
     * Returns an APK Signing Block instance for the apk file if it is present.
     */
    public Optional<ApkSigningBlock> getApkSigningBlock()
    {
        if (apkSigningBlock == null)
        {
            try
            {
                // A null result (no block) and a failed read both become Optional.empty(). A
                // malformed block therefore looks the same as a missing one, and neither is
                // retried.
                apkSigningBlock = Optional.ofNullable(readApkSigningBlock());
            }
            catch (IOException | SigningBlockException | SignatureVerificationException e)
            {
                apkSigningBlock = Optional.empty();
            }
        }
        return apkSigningBlock;
    }

    /**
     * Returns the v4 signature set on this APK, if any.
     */
    public Optional<SignatureV4> getSignatureV4()
    {
        if (signatureV4 == null) {
            // A null field means no v4 signature was ever set.
            return Optional.empty();
        }
        return signatureV4;
    }

    /**
     * Sets the v4 signature associated with this APK.
     */
    public ApkFile withSignatureV4(final SignatureV4 signature)
    {
        this.signatureV4 = Optional.of(signature);
        return this;
    }

    /**
     * Adds each of the given files as a split of this {@link ApkFile}, using the
     * {@link ApkFile#addSplitPackage(ApkFile)} method
     *
     * @param splitApkFiles the list of {@link File}s containing the APKs to use as splits
     * @return this {@link ApkFile}
     */
    @SneakyThrows
    public ApkFile withSplitPackages(final List<File> splitApkFiles)
    {
        for (File splitApkFile: splitApkFiles)
        {
            // SneakyThrows lets the FileNotFoundException from a missing split file escape without
            // being declared. Splits added before it stay attached.
            this.addSplitPackage(new ApkFile(splitApkFile));
        }
        return this;
    }

}
