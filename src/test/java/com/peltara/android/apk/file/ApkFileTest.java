package com.peltara.android.apk.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peltara.android.apk.ApkFixtures;
import com.peltara.definition.v3.SignatureTable;
import com.peltara.detection.AssertionDefinition;
import com.peltara.scan.BasicScanContext;
import com.peltara.scan.HasAssessment;
import com.peltara.scan.IScannableResource;
import com.peltara.scan.ScanEngineTest;
import com.peltara.scan.filesystem.ContainerScanner;
import com.peltara.scan.heuristic.ContainsPattern;
import com.peltara.detection.PatternTable;
import com.peltara.scan.heuristic.KnownFileHashHeuristic;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApkFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    final BasicScanContext context = new BasicScanContext() {
    };

    static X509Certificate cert;

    /**
     * An APK with a v1 signature by a certificate named after the package; the signature file is
     * altered after signing when tampered.
     */
    File apk(String name, boolean tampered, Object... extraEntries) throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
        X500Name subject = new X500Name("CN=" + ApkFixtures.PACKAGE);
        cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject, BigInteger.ONE,
                new Date(0), new Date(4102444800000L), subject, keys.getPublic()).build(signer));
        byte[] sf = "Signature-Version: 1.0\r\n\r\n".getBytes(StandardCharsets.UTF_8);
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(signer, cert));
        gen.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
        byte[] rsa = gen.generate(new CMSProcessableByteArray(sf), false).getEncoded();
        if (tampered) {
            sf = "Signature-Version: 2.0\r\n\r\n".getBytes(StandardCharsets.UTF_8);
        }
        List<Object> entries = new ArrayList<>(Arrays.asList("AndroidManifest.xml", ApkFixtures.manifest(),
                "resources.arsc", ApkFixtures.resources(), "META-INF/CERT.SF", sf, "META-INF/CERT.RSA", rsa));
        entries.addAll(Arrays.asList(extraEntries));
        return ApkFixtures.file(tmp.getRoot(), name, ApkFixtures.zip(entries.toArray()));
    }

    List<Long> assessments(IScannableResource resource) {
        return ScanEngineTest.assessments(context, resource);
    }

    @Test
    public void apkPackageVersionAndSignersAreRead() throws Exception {
        ApkFile apk = new ApkFile(apk("evil.apk", false));
        assertEquals(ApkFixtures.PACKAGE, apk.getPackageName());
        assertEquals("7", apk.getVersionCode());
        assertEquals("1.0-test", apk.getManifest(true).versionName);
        byte[] signer = MessageDigest.getInstance("SHA-1").digest(cert.getPublicKey().getEncoded());
        assertEquals(1, apk.getSigners().length);
        assertArrayEquals(signer, apk.getSigners()[0]);
        assertEquals(com.peltara.android.apk.ApkType.STANDALONE, apk.getApkType());
    }

    @Test
    public void knownFileHeuristicFiresOnListedHashOnly() throws Exception {
        ApkFile evil = new ApkFile(apk("evil.apk", false));
        ApkFile other = new ApkFile(apk("other.apk", false));
        SignatureTable table = new SignatureTable(true);
        table.add(evil.getFileHash(), new AssertionDefinition(1, 99, Optional.empty(), Optional.empty(), false, true));
        KnownFileHashHeuristic heuristic = new KnownFileHashHeuristic(table);
        heuristic.evaluate(evil, context);
        heuristic.evaluate(other, context);
        assertEquals(Arrays.asList(99L), assessments(evil));
        assertTrue(assessments(other).isEmpty());
    }

    @Test
    public void badSignatureIsReported() throws Exception {
        ApkFile good = new ApkFile(apk("good.apk", false));
        ApkFile bad = new ApkFile(apk("bad.apk", true));
        SignatureIntegrityValidationHeuristic heuristic = new SignatureIntegrityValidationHeuristic();
        heuristic.evaluate(good, context);
        heuristic.evaluate(bad, context);
        assertTrue(assessments(good).isEmpty());
        assertEquals(Arrays.asList(1518L), assessments(bad));
    }

    @Test
    public void unreadableSignatureIsReported() throws Exception {
        byte[] sf = "Signature-Version: 1.0\r\n\r\n".getBytes(StandardCharsets.UTF_8);
        ApkFile corrupt = new ApkFile(apk("corrupt.apk", false, "META-INF/OLD.SF", sf, "META-INF/OLD.RSA", new byte[4]));
        ApkFile noBlock = new ApkFile(apk("noblock.apk", false, "META-INF/OLD.SF", sf));
        SignatureIntegrityValidationHeuristic heuristic = new SignatureIntegrityValidationHeuristic();
        heuristic.evaluate(corrupt, context);
        heuristic.evaluate(noBlock, context);
        assertEquals(Arrays.asList(1518L), assessments(corrupt));
        assertEquals(Arrays.asList(1518L), assessments(noBlock));
    }

    @Test
    public void containerScanValidatesTheApkAndRunsThePolicyOnNestedEntries() throws Exception {
        byte[] inner = ApkFixtures.zip("payload.bin", ScanEngineTest.content(2000, 700));
        ApkFile apk = new ApkFile(apk("app.apk", false, "assets/a.bin", new byte[3], "assets/a.bin", new byte[4],
                "assets/inner.zip", inner));
        PatternTable patterns = ScanEngineTest.patternTable();
        context.setResourceMetadataFactory(ApkFixtures.METADATA);
        context.setPolicyExecutionLock(new Object());
        context.setPolicyFactory(resource -> (r, c) -> new ContainsPattern(patterns).evaluate(r, c));
        new ContainerScanner(apk).scan(context);
        // the signer certificate named after the package, and the duplicate entry (by the
        // detector, and as an anomaly of the zip stream)
        assertEquals(Arrays.asList(1545L, 1459L, 8298L), assessments(apk));
        List<Long> found = new ArrayList<>();
        for (IScannableResource r : context.getResources()) {
            if (r.getUri().endsWith("inner.zip/payload.bin")) {
                found.addAll(assessments(r));
            }
        }
        assertEquals(Arrays.asList(4242L), found);
    }
}
