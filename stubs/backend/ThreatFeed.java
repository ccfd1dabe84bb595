/*
 * STAND-IN for the threat sync service, part of the backend stand-in (BackendStub registers it as
 * "threat_sync"). GET /threat_sync/v1/threats with a service token issued for "threat_sync"
 * answers {"threats": [...]} in the server's threat JSON (L4eThreat's field names): one record per
 * firmware detection event (AnomalousFirmwareEvent) that the telemetry sink has received from the
 * same device (BackendStub.deviceOf), with type "os", guid = event_guid, threat_id = event_id,
 * l4e_classification(_enum) from event_classification, action "notify", detected_at = the event's
 * timestamp. A threat is open until close(guid) closes it on the server.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.peltara.change.events.threat.Classification;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreatFeed implements HttpHandler {
    public static final String NAME = "threat_sync";

    private final BackendStub backend;
    /** the feed requests answered */
    public final AtomicInteger answered = new AtomicInteger();
    /** guid -> closed_at of the threats closed on the server */
    private final Map<String, String> closed = new ConcurrentHashMap<>();

    public ThreatFeed(BackendStub backend) {
        this.backend = backend;
    }

    /** Closes the threat on the server now. */
    public void close(String guid) {
        closed.put(guid, Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().equals("/" + NAME + "/v1/threats")) {
            BackendStub.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        if (!backend.isAuthorized(exchange, NAME)) {
            BackendStub.send(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        JsonArray threats = new JsonArray();
        String device = backend.deviceOf(exchange);
        for (BackendStub.Event event : backend.events) {
            if (event.name.equals("AnomalousFirmwareEvent") && event.fields.containsKey(6) && device.equals(event.device)) {
                threats.add(osThreat(event));
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("threats", threats);
        answered.incrementAndGet();
        BackendStub.send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject osThreat(BackendStub.Event event) {
        String guid = event.string(6);
        JsonObject threat = new JsonObject();
        threat.addProperty("guid", guid);
        threat.addProperty("threat_id", number(event.fields.get(5)));
        threat.addProperty("type", "os");
        long classification = number(event.fields.get(4));
        for (Classification known : Classification.values()) {
            if (known.getValue() == classification) {
                threat.addProperty("l4e_classification", known.name().toLowerCase(Locale.US));
                threat.addProperty("l4e_classification_enum", classification);
            }
        }
        threat.addProperty("action", "notify");
        threat.addProperty("open", !closed.containsKey(guid));
        if (event.fields.containsKey(10)) {
            threat.addProperty("detected_at", event.string(10));
        }
        threat.addProperty("closed_at", closed.get(guid));
        return threat;
    }

    private static long number(List<Object> values) {
        return values == null ? 0 : (Long) values.get(0);
    }
}
