/*
 * STAND-IN for the SDK's backend: one HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver), on a
 * random port kept across stop()/start(). It serves
 *  - discovery: GET /discovery/api/v1/binding/{id}?cluster_id=c answers the binding list, a JSON
 *    array [{"name", "link":{"href"}, "keymaster_service_name"}] of the services below, each
 *    pointing back at this server, signed with the stand-in's own RSA key (Content-Signature:
 *    Base64 of SHA256withRSA over the body; Cache-Control: max-age). certificateFile() is the
 *    self-signed certificate of that key;
 *  - keymaster: POST /keymaster/token with {"service"} and a master token in Auth-Token answers
 *    {"service", "token"} with a new service token; 401 for an unknown or revoked master token;
 *  - metron, the telemetry sink: POST /metron/v1/events/{EventName} with a service token issued
 *    for "metron" and a protobuf body; it decodes the protobuf wire format into field numbers and
 *    values, keeps the event and answers 202; an empty or undecodable body is a 400;
 *  - breach and user_information: BreachService and UserInformationService;
 *  - enrollment and ping_checkin: EnrollmentService.
 * Later issues add their services with addService(). Point the SDK at it with configureSdk().
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peltara.appssecurity.crypto.CryptoService;
import com.peltara.restclient.discovery.DiscoveryServiceConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackendStub {
    public static final String KEYMASTER = "keymaster";
    public static final String METRON = "metron";
    public static final String BREACH = "breach";
    public static final String USER_INFORMATION = "user_information";

    /** A telemetry event the sink decoded: field number -> values (Long or byte[]); device as deviceOf tells it. */
    public static class Event {
        public final String name;
        public final Map<Integer, List<Object>> fields;
        public final String device;

        Event(String name, Map<Integer, List<Object>> fields, String device) {
            this.name = name;
            this.fields = fields;
            this.device = device;
        }

        public String string(int field) {
            return new String((byte[]) fields.get(field).get(0), StandardCharsets.UTF_8);
        }
    }

    private final KeyPair keyPair;
    public final X509Certificate certificate;
    private final File certificateFile;
    private final Map<String, HttpHandler> services = new LinkedHashMap<>();
    /** Master tokens keymaster accepts; revoked ones are removed. */
    public final Set<String> masterTokens = ConcurrentHashMap.newKeySet();
    /** Service token -> service it was issued for. */
    private final Map<String, String> serviceTokens = new ConcurrentHashMap<>();
    /** Service token -> master token it was issued to, which tells the device apart. */
    private final Map<String, String> tokenMasters = new ConcurrentHashMap<>();
    public final List<Event> events = new CopyOnWriteArrayList<>();
    public final BreachService breaches;
    public final PolicyOtaService policyOta;
    public final EnrollmentService enrollment = new EnrollmentService(this);
    public final SafeBrowsingService safeBrowsing;
    public final ThreatFeed threatFeed = new ThreatFeed(this);
    public final Micropush micropush = new Micropush(this);
    private HttpServer server;
    private int port;

    public BackendStub() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=backend stand-in");
        long now = System.currentTimeMillis();
        certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 86400000L * 365), name,
                keyPair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        certificateFile = File.createTempFile("discovery", ".der");
        certificateFile.deleteOnExit();
        Files.write(certificateFile.toPath(), certificate.getEncoded());
        services.put(KEYMASTER, this::keymaster);
        services.put(METRON, this::metron);
        services.put(EnrollmentService.NAME, enrollment);
        services.put(EnrollmentService.PING_CHECKIN, enrollment::pingCheckin);
        services.put(DeviceConfigService.NAME, new DeviceConfigService(this));
        services.put(ThreatFeed.NAME, threatFeed);
        services.put(Micropush.NAME, micropush);
        breaches = new BreachService(this, BREACH, Paths.get("stubs/backend/breaches.json"));
        services.put(BREACH, breaches);
        services.put(USER_INFORMATION, new UserInformationService(this, USER_INFORMATION, 60));
        services.put(PolicyOtaService.NAME, policyOta = new PolicyOtaService(this));
        services.put(AppIntelService.NAME, new AppIntelService(Paths.get("stubs/backend/app_intel.json")));
        services.put(SafeBrowsingService.NAME, safeBrowsing = new SafeBrowsingService(this));
    }

    public synchronized BackendStub start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        port = server.getAddress().getPort();
        server.createContext("/discovery/api/v1/binding/", this::discovery);
        for (Map.Entry<String, HttpHandler> service : services.entrySet()) {
            server.createContext("/" + service.getKey(), service.getValue());
        }
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Adds a service to discovery; its handler gets the requests under /{name}/. */
    public synchronized void addService(String name, HttpHandler handler) {
        services.put(name, handler);
        if (server != null) {
            server.createContext("/" + name, handler);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    public String discoveryUrl() {
        return baseUrl() + "/discovery/api/v1";
    }

    public File certificateFile() {
        return certificateFile;
    }

    /** Sets the SDK's discovery URL and certificate settings to this server. */
    public void configureSdk() {
        System.setProperty(DiscoveryServiceConfig.DISCOVERY_URL_SETTING, discoveryUrl());
        System.setProperty(CryptoService.DISCOVERY_CERTIFICATE_SETTING, certificateFile.getPath());
        policyOta.configureSdk();
    }

    /** Whether the request carries a service token keymaster issued for this service. */
    public boolean isAuthorized(HttpExchange exchange, String service) {
        String token = exchange.getRequestHeaders().getFirst("Auth-Token");
        return token != null && service.equals(serviceTokens.get(token));
    }

    /** The master token of the device whose service token the request carries. */
    public String deviceOf(HttpExchange exchange) {
        return tokenMasters.get(exchange.getRequestHeaders().getFirst("Auth-Token"));
    }

    private void discovery(HttpExchange exchange) throws IOException {
        String cluster = query(exchange, "cluster_id");
        if (!"GET".equals(exchange.getRequestMethod()) || cluster == null) {
            send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        JsonArray bindings = new JsonArray();
        synchronized (this) {
            for (String name : services.keySet()) {
                JsonObject link = new JsonObject();
                // The OTA client's paths are relative ("latestVersion"), so its base ends in "/".
                link.addProperty("href", baseUrl() + "/" + name + (PolicyOtaService.NAME.equals(name) ? "/" : ""));
                JsonObject binding = new JsonObject();
                binding.addProperty("name", name);
                binding.add("link", link);
                if (!KEYMASTER.equals(name)) {
                    binding.addProperty("keymaster_service_name", name);
                }
                bindings.add(binding);
            }
        }
        byte[] body = bindings.toString().getBytes(StandardCharsets.UTF_8);
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(keyPair.getPrivate());
            signature.update(body);
            exchange.getResponseHeaders().set("Content-Signature",
                    Base64.getEncoder().encodeToString(signature.sign()));
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Cache-Control", "max-age=300");
        send(exchange, 200, "application/json", body);
    }

    private void keymaster(HttpExchange exchange) throws IOException {
        String master = exchange.getRequestHeaders().getFirst("Auth-Token");
        if (!exchange.getRequestURI().getPath().equals("/keymaster/token")) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        if (master == null || !masterTokens.contains(master)) {
            send(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        String service;
        try {
            service = JsonParser.parseString(new String(read(exchange), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("service").getAsString();
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        String token = UUID.randomUUID().toString();
        serviceTokens.put(token, service);
        tokenMasters.put(token, master);
        JsonObject answer = new JsonObject();
        answer.addProperty("service", service);
        answer.addProperty("token", token);
        exchange.getResponseHeaders().set("Cache-Control", "max-age=3600");
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void metron(HttpExchange exchange) throws IOException {
        String prefix = "/metron/v1/events/";
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod()) || !path.startsWith(prefix)) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        if (!isAuthorized(exchange, METRON)) {
            send(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        byte[] body = read(exchange);
        Map<Integer, List<Object>> fields;
        try {
            fields = decodeProtobuf(body);
        } catch (IOException e) {
            fields = Collections.emptyMap();
        }
        if (fields.isEmpty()) {
            send(exchange, 400, "text/plain", "empty or undecodable event".getBytes(StandardCharsets.UTF_8));
            return;
        }
        events.add(new Event(path.substring(prefix.length()), fields, deviceOf(exchange)));
        send(exchange, 202, "text/plain", new byte[0]);
    }

    /** Decodes the protobuf wire format: varints and fixed values as Long, length-delimited as byte[]. */
    static Map<Integer, List<Object>> decodeProtobuf(byte[] data) throws IOException {
        Map<Integer, List<Object>> fields = new LinkedHashMap<>();
        InputStream in = new ByteArrayInputStream(data);
        while (in.available() > 0) {
            long key = varint(in);
            int field = (int) (key >>> 3);
            Object value;
            switch ((int) (key & 7)) {
                case 0:
                    value = varint(in);
                    break;
                case 1:
                    value = fixed(in, 8);
                    break;
                case 2:
                    int length = (int) varint(in);
                    byte[] bytes = new byte[length];
                    if (length < 0 || in.read(bytes, 0, length) != length) {
                        throw new IOException("truncated field " + field);
                    }
                    value = bytes;
                    break;
                case 5:
                    value = fixed(in, 4);
                    break;
                default:
                    throw new IOException("bad wire type in field " + field);
            }
            if (field == 0) {
                throw new IOException("field number 0");
            }
            fields.computeIfAbsent(field, f -> new ArrayList<>()).add(value);
        }
        return fields;
    }

    private static long varint(InputStream in) throws IOException {
        long value = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("truncated varint");
            }
            value |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("varint too long");
    }

    private static long fixed(InputStream in, int size) throws IOException {
        long value = 0;
        for (int i = 0; i < size; i++) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("truncated fixed value");
            }
            value |= (long) b << (8 * i);
        }
        return value;
    }

    static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    public static byte[] read(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    public static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
