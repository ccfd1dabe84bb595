/*
 * STAND-IN for the policy OTA service, part of the backend stand-in (service "ota"):
 *  - GET /ota/latestVersion answers {"latest": <newest published version>};
 *  - GET /ota/{version} answers that version's policy file (404 if not published).
 * Both need a service token keymaster issued for "ota". publish(version) builds the policy file
 * from the source stubs/backend/policy.xml in the format the SDK loads: timestamp set to the
 * version, tika_types Base64, gzip, encrypted with the SDK's own CryptoProvider.encrypt under an
 * AES key this stand-in makes, then sealed: 4-byte length, SHA256withRSA signature by this
 * stand-in's key, encrypted data. configureSdk() points the SDK's policy key settings at both keys.
 */
package backend;

import com.peltara.security.crypto.CryptoProvider;
import com.peltara.security.crypto.VerificationKeychainFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class PolicyOtaService implements HttpHandler {
    public static final String NAME = "ota";
    private static final Pattern TIKA_TYPES = Pattern.compile("<tika_types>(.*?)</tika_types>", Pattern.DOTALL);

    private final BackendStub backend;
    private final KeyPair signer;
    private final SecretKey cipher;
    private final File certificateFile;
    private final File keyFile;
    /** Published policy files by version; latest is the newest version. */
    public final Map<Long, byte[]> policies = new ConcurrentHashMap<>();
    public volatile long latest;

    public PolicyOtaService(BackendStub backend) throws Exception {
        this.backend = backend;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        signer = generator.generateKeyPair();
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(128);
        cipher = keyGenerator.generateKey();
        X500Name name = new X500Name("CN=policy stand-in");
        long now = System.currentTimeMillis();
        certificateFile = File.createTempFile("policy", ".der");
        certificateFile.deleteOnExit();
        Files.write(certificateFile.toPath(), new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 86400000L * 365), name,
                signer.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate())))
                .getEncoded());
        keyFile = File.createTempFile("policy", ".key");
        keyFile.deleteOnExit();
        Files.write(keyFile.toPath(), cipher.getEncoded());
    }

    public void configureSdk() {
        System.setProperty(VerificationKeychainFactory.POLICY_CERTIFICATE_SETTING, certificateFile.getPath());
        System.setProperty(VerificationKeychainFactory.POLICY_KEY_SETTING, keyFile.getPath());
    }

    /** Builds the policy file of this version from the source and makes it the latest. */
    public byte[] publish(long version) throws Exception {
        String source = new String(Files.readAllBytes(Paths.get("stubs/backend/policy.xml")), StandardCharsets.UTF_8)
                .replace("timestamp=\"0\"", "timestamp=\"" + version + "\"");
        Matcher tika = TIKA_TYPES.matcher(source);
        tika.find();
        source = source.substring(0, tika.start(1))
                + Base64.getEncoder().encodeToString(tika.group(1).getBytes(StandardCharsets.UTF_8))
                + source.substring(tika.end(1));
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(gzipped)) {
            gzip.write(source.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        CryptoProvider.encrypt(new ByteArrayInputStream(gzipped.toByteArray()), encrypted, cipher);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(signer.getPrivate());
        signature.update(encrypted.toByteArray());
        byte[] signed = signature.sign();
        ByteArrayOutputStream sealed = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(sealed);
        out.writeInt(signed.length);
        out.write(signed);
        out.write(encrypted.toByteArray());
        return publish(version, sealed.toByteArray());
    }

    /** Serves these bytes as the policy file of this version and makes it the latest. */
    public byte[] publish(long version, byte[] policy) {
        policies.put(version, policy);
        latest = Math.max(latest, version);
        return policy;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!backend.isAuthorized(exchange, NAME)) {
            BackendStub.send(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        String path = exchange.getRequestURI().getPath().substring(("/" + NAME + "/").length());
        if (path.equals("latestVersion")) {
            BackendStub.send(exchange, 200, "application/json",
                    ("{\"latest\":" + latest + "}").getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] policy;
        try {
            policy = policies.get(Long.parseLong(path));
        } catch (NumberFormatException e) {
            policy = null;
        }
        if (policy == null) {
            BackendStub.send(exchange, 404, "text/plain", new byte[0]);
        } else {
            BackendStub.send(exchange, 200, "application/octet-stream", policy);
        }
    }
}
