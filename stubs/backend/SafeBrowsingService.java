/*
 * STAND-IN for the secure DNS session, URL categorisation and DNS-over-HTTPS services, served by
 * BackendStub as "pcp_dns_session". Answers are computed from the category list
 * stubs/backend/url_categories.txt (host, category id, reason, device response, address):
 *  - POST /pcp_dns_session with a service token keymaster issued for it (else 401) and a JSON
 *    body {deviceId, userAgent} creates a session: {sessionId, deviceId, userAgent, dohAddress,
 *    safeBrowsingAddress, createdAt, updatedAt, expiresAt} (201); the two addresses point back here;
 *  - POST /pcp_dns_session/categorize with "Authorization: Session <id>" of a live session and a
 *    base64 UrlCategorizationRequest answers a base64 UrlCategorizationResponse: the list entry of
 *    the domain, or of its nearest listed parent (then cascading), else no category; an unknown
 *    or expired session is an AUTH_ERROR;
 *  - POST /pcp_dns_session/dns-query?session=<id> (RFC 8484 application/dns-message), or GET
 *    with the query in base64url in a "dns" parameter, answers a DNS response: A 0.0.0.0 for a
 *    host the list blocks, A <address> for a listed address, else NXDOMAIN.
 */
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peltara.bluffdale.messages.safe_browsing.URLDeviceResponse;
import com.peltara.bluffdale.messages.safe_browsing.URLReportingReason;
import com.peltara.pcp.UrlCategorizationRequest;
import com.peltara.pcp.UrlCategorizationResponse;
import com.squareup.wire.Wire;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

public class SafeBrowsingService implements HttpHandler {
    public static final String NAME = "pcp_dns_session";

    private final BackendStub backend;
    /** The category list; tests may point it elsewhere. */
    public volatile File dataFile = new File("stubs/backend/url_categories.txt");
    /** How long a new session lives. */
    public volatile long sessionMillis = 3_600_000L;
    /** session id -> expiry (ms) */
    public final Map<String, Long> sessions = new ConcurrentHashMap<>();

    public SafeBrowsingService(BackendStub backend) {
        this.backend = backend;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/dns-query")) {
            resolve(exchange);
        } else if (!"POST".equals(exchange.getRequestMethod())) {
            BackendStub.send(exchange, 405, "text/plain", new byte[0]);
        } else if (path.endsWith("/categorize")) {
            categorize(exchange);
        } else if (!backend.isAuthorized(exchange, NAME)) {
            BackendStub.send(exchange, 401, "text/plain", new byte[0]);
        } else {
            createSession(exchange);
        }
    }

    private void createSession(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(new String(BackendStub.read(exchange), StandardCharsets.UTF_8))
                .getAsJsonObject();
        String id = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        sessions.put(id, now + sessionMillis);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String base = backend.baseUrl() + "/" + NAME;
        JsonObject session = new JsonObject();
        session.addProperty("sessionId", id);
        session.add("deviceId", request.get("deviceId"));
        session.add("userAgent", request.get("userAgent"));
        session.addProperty("dohAddress", base + "/dns-query?session=" + id);
        session.addProperty("safeBrowsingAddress", base + "/categorize");
        session.addProperty("createdAt", format.format(new Date(now)));
        session.addProperty("updatedAt", format.format(new Date(now)));
        session.addProperty("expiresAt", format.format(new Date(now + sessionMillis)));
        BackendStub.send(exchange, 201, "application/json", session.toString().getBytes(StandardCharsets.UTF_8));
    }

    private boolean isLive(String sessionId) {
        Long expiry = sessionId == null ? null : sessions.get(sessionId);
        return expiry != null && expiry > System.currentTimeMillis();
    }

    private void categorize(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        UrlCategorizationRequest request = new Wire().parseFrom(
                Base64.getMimeDecoder().decode(BackendStub.read(exchange)), UrlCategorizationRequest.class);
        UrlCategorizationResponse.Builder response = new UrlCategorizationResponse.Builder();
        if (authorization == null || !isLive(authorization.replaceFirst("^Session ", ""))) {
            response.status_code(UrlCategorizationResponse.RequestStatus.AUTH_ERROR).status_message("no live session");
        } else {
            response.status_code(UrlCategorizationResponse.RequestStatus.SUCCESS)
                    .categories(Collections.emptyList()).device_response(URLDeviceResponse.NONE);
            String[] entry = lookUp(request.domain);
            if (entry != null) {
                response.categories(Collections.singletonList(Long.parseLong(entry[1])))
                        .cascade(!entry[0].equalsIgnoreCase(request.domain))
                        .cache_url(entry[0])
                        .device_response(URLDeviceResponse.valueOf(entry[3]));
                if (!"-".equals(entry[2])) {
                    response.device_response_context(new UrlCategorizationResponse.DeviceResponseContext(
                            URLReportingReason.valueOf(entry[2]), null, null));
                }
            }
        }
        BackendStub.send(exchange, 200, "application/x-base64-protobuf",
                Base64.getEncoder().encode(response.build().toByteArray()));
    }

    private void resolve(HttpExchange exchange) throws IOException {
        String dns = BackendStub.query(exchange, "dns");
        if (!isLive(BackendStub.query(exchange, "session"))) {
            BackendStub.send(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        Message message = new Message("GET".equals(exchange.getRequestMethod()) && dns != null
                ? Base64.getUrlDecoder().decode(dns) : BackendStub.read(exchange));
        Message answer = new Message(message.getHeader().getID());
        answer.getHeader().setFlag(Flags.QR);
        answer.getHeader().setFlag(Flags.RA);
        Record question = message.getQuestion();
        answer.addRecord(question, Section.QUESTION);
        String[] entry = lookUp(question.getName().toString(true));
        if (entry != null && "BLOCKED".equals(entry[3])) {
            answer.addRecord(new ARecord(question.getName(), question.getDClass(), 60,
                    InetAddress.getByName("0.0.0.0")), Section.ANSWER);
        } else if (entry != null && !"-".equals(entry[4])) {
            answer.addRecord(new ARecord(question.getName(), question.getDClass(), 60,
                    InetAddress.getByName(entry[4])), Section.ANSWER);
        } else {
            answer.getHeader().setRcode(Rcode.NXDOMAIN);
        }
        BackendStub.send(exchange, 200, "application/dns-message", answer.toWire());
    }

    /** The list entry of the host or of its nearest listed parent domain. */
    private String[] lookUp(String host) throws IOException {
        for (String domain = host.toLowerCase(Locale.US); domain.contains("."); domain = domain.substring(domain.indexOf('.') + 1)) {
            for (String line : Files.readAllLines(dataFile.toPath())) {
                String[] fields = line.trim().split("\\s+");
                if (!line.startsWith("#") && fields.length == 5 && fields[0].equalsIgnoreCase(domain)) {
                    return fields;
                }
            }
        }
        return null;
    }
}
