package com.peltara.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.peltara.android.apk.ApkFixtures;
import com.peltara.android.apk.manifest.Manifest;
import com.peltara.android.apk.manifest.ManifestException;
import com.peltara.android.xml.ChunkHeader;
import com.peltara.android.xml.ResourceTable;
import com.peltara.definition.v3.SignatureTable;
import com.peltara.detection.AssertionDefinition;
import com.peltara.detection.PatternTable;
import com.peltara.file.MediaTypeValues;
import com.peltara.scan.file.ContainerEntry;
import com.peltara.scan.file.ContainerFile;
import com.peltara.scan.file.ContainerIterator;
import com.peltara.scan.file.PackageInfo2;
import com.peltara.scan.file.PackagedResource;
import com.peltara.scan.file.zip.ZipFileInputStream;
import com.peltara.scan.file.zip.ZipValidationHeuristic;
import com.peltara.scan.heuristic.ContainsPattern;
import com.peltara.scan.heuristic.KnownPackageHeuristic;
import com.peltara.utils.BinaryInputStream;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanEngineTest {
    static final byte[] PATTERN = "EVIL-PAYLOAD-MARKER-LONGER-THAN-ONE-WINDOW".getBytes(StandardCharsets.US_ASCII);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    final BasicScanContext context = new BasicScanContext() {
    };

    public static List<Long> assessments(IScanContext context, IScannableResource resource) {
        List<Long> ids = new ArrayList<>();
        for (IAssertion a : context.getAssertionsFor(resource)) {
            if (a instanceof HasAssessment) {
                ids.add(((HasAssessment) a).getId());
            }
        }
        return ids;
    }

    /** A policy pattern table (binary form) holding PATTERN with assessment 4242. */
    public static PatternTable patternTable() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (long v : new long[] {1, 0, 0, 0, PATTERN.length}) {
            out.writeLong(v);
        }
        out.write(PATTERN);
        for (long v : new long[] {1, 1, 4242}) {
            out.writeLong(v);
        }
        PatternTable table = new PatternTable();
        table.load(new ByteArrayInputStream(bytes.toByteArray()));
        return table;
    }

    public static byte[] content(int size, int patternAt) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) ('a' + i % 23);
        }
        if (patternAt >= 0) {
            System.arraycopy(PATTERN, 0, b, patternAt, PATTERN.length);
        }
        return b;
    }

    @Test
    public void contentPatternFiresOnMatchOnly() throws Exception {
        PatternTable table = patternTable();
        // first chunk, across two chunks, a later chunk of the double buffer, and no pattern
        for (int at : new int[] {100, 4060, 6000, -1}) {
            ScannableInputStream file = new ScannableInputStream("file:/x" + at,
                    new ByteArrayInputStream(content(9000, at)), 9000, MediaTypeValues.UNKNOWN);
            new ContainsPattern(table).evaluate(file, context);
            assertEquals("pattern at " + at, at < 0 ? Collections.emptyList() : Arrays.asList(4242L),
                    assessments(context, file));
        }
    }

    static class Package extends BasicScannableResource implements PackagedResource {
        final String name;

        Package(String name) {
            super("package:" + name);
            this.name = name;
        }

        @Override
        public List<PackageInfo2> getPackages() {
            return Collections.singletonList(new PackageInfo2(name, "3"));
        }
    }

    @Test
    public void packageNameHeuristicFiresOnListedNameOnly() throws Exception {
        SignatureTable table = new SignatureTable(true);
        table.add(MessageDigest.getInstance("SHA1").digest(ApkFixtures.PACKAGE.getBytes()),
                new AssertionDefinition(1, 77, Optional.empty(), Optional.empty(), false, true));
        Package evil = new Package(ApkFixtures.PACKAGE);
        Package good = new Package("com.example.good");
        KnownPackageHeuristic heuristic = new KnownPackageHeuristic(table);
        heuristic.evaluate(evil, context);
        heuristic.evaluate(good, context);
        assertEquals(Arrays.asList(77L), assessments(context, evil));
        assertEquals(Collections.emptyList(), assessments(context, good));
        // the resolver ranks and returns the assertion made on a child resource
        good.children.add(evil);
        assertEquals(77L, ((HasAssessment) new AssertionResolver().getAssertion(good, context)).getId());
    }

    @Test
    public void equalAssessmentsShareOneHashCode() {
        HasAssessment a = new HasAssessment(77, null);
        HasAssessment b = new HasAssessment(77, null);
        a.setAssertionContext(new SignatureContext(new byte[] {1}));
        b.setAssertionContext(new SignatureContext(new byte[] {2}));
        assertEquals(a, b);
        assertEquals(1, new HashSet<>(Arrays.asList(a, b)).size());
    }

    @Test
    public void manifestAndResourceTableAreRead() throws Exception {
        ResourceTable table = new ResourceTable();
        BinaryInputStream in = new BinaryInputStream(new ByteArrayInputStream(ApkFixtures.resources()));
        new ChunkHeader().read(in, true);
        table.parseTable(in);
        Manifest manifest = new Manifest(new ByteArrayInputStream(ApkFixtures.manifest()), table);
        assertEquals(ApkFixtures.PACKAGE, manifest.packageName);
        assertEquals("7", manifest.versionCode);
        assertEquals("1.0-test", manifest.versionName);
        assertEquals("21", manifest.minSdkVersion);
        try {
            new Manifest(new ByteArrayInputStream(ApkFixtures.resources()));
            fail("a resource table is no manifest");
        } catch (ManifestException expected) {
        }
    }

    @Test
    public void nestedArchiveEntriesAreScanned() throws Exception {
        byte[] inner = ApkFixtures.zip("payload.bin", content(3000, 1000));
        File outer = ApkFixtures.file(tmp.getRoot(), "outer.zip",
                ApkFixtures.zip("readme.txt", content(500, -1), "lib/inner.zip", inner));
        ContainerFile container = new ContainerFile(outer, MediaTypeValues.ZIP);
        List<String> seen = new ArrayList<>();
        try (ContainerIterator it = new ContainerIterator(container, ContainerIterator.DEFAULT_FILTER_BUILDERS, ApkFixtures.METADATA, 4)) {
            ContainerEntry entry;
            while ((entry = it.next()) != null) {
                seen.add(entry.getUri());
                if (entry.getUri().endsWith("payload.bin")) {
                    ScannableInputStream stream = entry.getScannableStream();
                    new ContainsPattern(patternTable()).evaluate(stream, context);
                    assertEquals(Arrays.asList(4242L), assessments(context, stream));
                }
            }
        }
        String root = outer.getAbsolutePath();
        assertEquals(Arrays.asList(root + "/readme.txt", root + "/lib/inner.zip/payload.bin", root + "/lib/inner.zip"), seen);
    }

    @Test
    public void zipValidationReportsTruncationAndSizeMismatch() throws Exception {
        byte[] zip = ApkFixtures.zip("a.txt", content(300, -1));
        ZipValidationHeuristic heuristic = new ZipValidationHeuristic();
        ContainerFile whole = new ContainerFile(ApkFixtures.file(tmp.getRoot(), "whole.zip", zip), MediaTypeValues.ZIP);
        heuristic.evaluate(whole, context);
        assertTrue(assessments(context, whole).isEmpty());

        ContainerFile truncated = new ContainerFile(
                ApkFixtures.file(tmp.getRoot(), "cut.zip", Arrays.copyOf(zip, zip.length / 2)), MediaTypeValues.ZIP);
        try {
            heuristic.evaluate(truncated, context);
            fail("a zip without its directory is not valid");
        } catch (ScannerException expected) {
        }

        // the local header names a longer file than the central directory does
        byte[] mismatch = zip.clone();
        mismatch[26]++;
        ContainerFile bad = new ContainerFile(ApkFixtures.file(tmp.getRoot(), "bad.zip", mismatch), MediaTypeValues.ZIP);
        heuristic.evaluate(bad, context);
        assertEquals(Arrays.asList(1767L), assessments(context, bad));
    }

    @Test
    public void dataDescriptorGivesEntryItsSize() throws Exception {
        // entries deflated to a plain stream carry their sizes in a data descriptor after the data
        byte[] zip = ApkFixtures.zip("a.txt", content(300, -1), "b.txt", content(700, -1));
        ZipFileInputStream in = new ZipFileInputStream(new BufferedInputStream(new ByteArrayInputStream(zip)), zip.length);
        while (in.getNextEntry() != null) {
        }
        assertEquals(300L, in.localEntries.get(0).zipEntry.getSize());
        assertEquals(700L, in.localEntries.get(1).zipEntry.getSize());
    }

    @Test
    public void zipValidationAcceptsAnEmptyArchive() throws Exception {
        // an archive without entries is the 22-byte end record alone
        byte[] empty = Arrays.copyOf(new byte[] {0x50, 0x4b, 0x05, 0x06}, 22);
        ContainerFile file = new ContainerFile(ApkFixtures.file(tmp.getRoot(), "empty.zip", empty), MediaTypeValues.ZIP);
        new ZipValidationHeuristic().evaluate(file, context);
        assertTrue(assessments(context, file).isEmpty());
    }
}
