/*
 * STAND-IN for the backend's MITM config service ("mitm_config") and for the probe endpoints that
 * a config names. GET /mitm_config with a service token keymaster issued for "mitm_config" (else
 * 401) answers the config built from the data file (stubs/backend/mitm_config.json: version, ttl,
 * probe page, TLS versions and cipher suites, rogue Wi-Fi prefixes) and from the network the
 * request came over (the host it addressed):
 *  - an http endpoint: the page this stand-in serves at http://{host}:{port}/page, with the base64
 *    SHA-256 of its bytes and its https links;
 *  - an https endpoint: a TLS server on this machine with its own certificate, whose SPKI hash
 *    (base64 SHA-256 of the public key info) the config lists.
 * The https endpoint is reached through a relay that stands for the network: intercept(true) makes
 * the relay lead to a second TLS server with another certificate, as a man in the middle would.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MitmConfigService implements HttpHandler {
    public static final String NAME = "mitm_config";
    private static final char[] PASSWORD = "stand-in".toCharArray();

    private final BackendStub backend;
    /** The data file; tests may point it elsewhere. */
    public volatile File dataFile = new File("stubs/backend/mitm_config.json");
    private final HttpServer pageServer;
    private final HttpsServer genuine;
    private final HttpsServer interceptor;
    private final ServerSocket relay;
    private final X509Certificate genuineCertificate;
    private volatile boolean intercepting;

    public MitmConfigService(BackendStub backend) throws Exception {
        this.backend = backend;
        pageServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pageServer.createContext("/page", exchange -> BackendStub.send(exchange, 200, "text/html",
                page().getBytes(StandardCharsets.UTF_8)));
        pageServer.start();
        KeyPair genuineKey = newKey();
        genuineCertificate = certificate(genuineKey, "CN=probe endpoint");
        genuine = tlsServer(genuineKey, genuineCertificate);
        KeyPair otherKey = newKey();
        interceptor = tlsServer(otherKey, certificate(otherKey, "CN=probe endpoint"));
        relay = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::relay, "mitm-stand-in-relay");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Whether the network (the relay) leads to the interceptor instead of the genuine endpoint. */
    public void intercept(boolean intercepting) {
        this.intercepting = intercepting;
    }

    public void stop() throws IOException {
        pageServer.stop(0);
        genuine.stop(0);
        interceptor.stop(0);
        relay.close();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            BackendStub.send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        if (!backend.isAuthorized(exchange, NAME)) {
            BackendStub.send(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        JsonObject data = data();
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host != null ? host.replaceAll(":\\d+$", "") : "127.0.0.1";
        String page = data.get("page").getAsString();

        JsonObject http = new JsonObject();
        http.addProperty("scheme", "http");
        http.addProperty("url", host + ":" + pageServer.getAddress().getPort() + "/page");
        http.addProperty("content_hash", sha256(page.getBytes(StandardCharsets.UTF_8)));
        JsonArray links = new JsonArray();
        Matcher matcher = Pattern.compile("https://[^\"'\\s<>]+").matcher(page);
        while (matcher.find()) {
            links.add(matcher.group());
        }
        http.add("https_urls", links);

        JsonObject https = new JsonObject();
        https.addProperty("scheme", "https");
        https.addProperty("url", host + ":" + relay.getLocalPort() + "/");
        JsonArray hashes = new JsonArray();
        hashes.add(sha256(genuineCertificate.getPublicKey().getEncoded()));
        https.add("hashes", hashes);
        https.add("tls_version", data.get("tls_version"));
        JsonObject suites = new JsonObject();
        suites.add("android_cipher_suite", data.get("android_cipher_suite"));
        https.add("tls_cipher_suite", suites);

        JsonObject rogue = data.getAsJsonObject("rogue_wifi").deepCopy();
        rogue.addProperty("scheme", "rogue_wifi");

        JsonArray endpoints = new JsonArray();
        endpoints.add(http);
        endpoints.add(https);
        endpoints.add(rogue);
        JsonObject config = new JsonObject();
        config.add("version", data.get("version"));
        config.add("ttl", data.get("ttl"));
        config.add("endpoints", endpoints);
        BackendStub.send(exchange, 200, "application/json", config.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject data() throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    private String page() throws IOException {
        return data().get("page").getAsString();
    }

    private static String sha256(byte[] bytes) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static KeyPair newKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    public static X509Certificate certificate(KeyPair key, String subject) throws Exception {
        X500Name name = new X500Name(subject);
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 86400000L), new Date(now + 86400000L * 365), name, key.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(key.getPrivate())));
    }

    private static HttpsServer tlsServer(KeyPair key, X509Certificate certificate) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("endpoint", key.getPrivate(), PASSWORD, new Certificate[]{certificate});
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(store, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> BackendStub.send(exchange, 200, "text/plain",
                "ok".getBytes(StandardCharsets.UTF_8)));
        server.start();
        return server;
    }

    private void relay() {
        while (!relay.isClosed()) {
            try {
                Socket client = relay.accept();
                int port = (intercepting ? interceptor : genuine).getAddress().getPort();
                Socket server = new Socket("127.0.0.1", port);
                pipe(client, server);
                pipe(server, client);
            } catch (IOException e) {
                // closed, or one connection failed
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        Thread thread = new Thread(() -> {
            try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (IOException e) {
                // connection ended
            } finally {
                try {
                    to.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
        }, "mitm-stand-in-pipe");
        thread.setDaemon(true);
        thread.start();
    }
}
