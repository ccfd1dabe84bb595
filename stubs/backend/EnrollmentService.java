/*
 * STAND-IN for the backend's enrollment (registration) service, served by BackendStub as
 * "enrollment": POST /enrollment with {"enrollment_token", "enrollment_type", "equipment_id", ...}.
 * An empty or missing token is refused (401). A device (equipment_id, else the token) that enrolled
 * less than RATE_LIMIT_MILLIS ago is rate limited (429, Retry-After in seconds). Otherwise it answers
 * the device GUID (the same one again for a device and token it knows), a new keymaster master
 * token (which keymaster then accepts), access and refresh tokens and the tenant of the token.
 * It also answers the ping check-in, served as "ping_checkin": POST /ping_checkin/v1/checkin with
 * {"device_guid"} and a service token for it answers {"disassociated"}, true for a device GUID it
 * does not know, or no longer knows after forget(guid).
 */
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class EnrollmentService implements HttpHandler {
    public static final String NAME = "enrollment";
    public static final String PING_CHECKIN = "ping_checkin";
    public static final long RATE_LIMIT_MILLIS = 60_000L;

    private final BackendStub backend;
    /** token + device -> device GUID */
    private final Map<String, String> deviceGuids = new ConcurrentHashMap<>();
    /** token -> tenant GUID */
    private final Map<String, String> tenants = new ConcurrentHashMap<>();
    /** device -> time of its last enrollment */
    private final Map<String, Long> lastEnrollment = new ConcurrentHashMap<>();

    public EnrollmentService(BackendStub backend) {
        this.backend = backend;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            BackendStub.send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        JsonObject request;
        try {
            request = JsonParser.parseString(new String(BackendStub.read(exchange), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (RuntimeException e) {
            BackendStub.send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        String token = request.has("enrollment_token") ? request.get("enrollment_token").getAsString() : "";
        if (token.trim().isEmpty()) {
            BackendStub.send(exchange, 401, "text/plain", "no enrollment token".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String device = request.has("equipment_id") ? request.get("equipment_id").getAsString() : token;
        long now = System.currentTimeMillis();
        Long last = lastEnrollment.get(device);
        if (last != null && now - last < RATE_LIMIT_MILLIS) {
            exchange.getResponseHeaders().set("Retry-After", String.valueOf((RATE_LIMIT_MILLIS - (now - last)) / 1000 + 1));
            BackendStub.send(exchange, 429, "text/plain", new byte[0]);
            return;
        }
        lastEnrollment.put(device, now);
        String masterToken = UUID.randomUUID().toString();
        backend.masterTokens.add(masterToken);
        JsonObject answer = new JsonObject();
        answer.addProperty("device_guid", deviceGuids.computeIfAbsent(token + "|" + device, k -> UUID.randomUUID().toString()));
        answer.addProperty("keymaster_token", masterToken);
        answer.addProperty("access_token", UUID.randomUUID().toString());
        answer.addProperty("refresh_token", UUID.randomUUID().toString());
        answer.addProperty("tenant_guid", tenants.computeIfAbsent(token, k -> UUID.randomUUID().toString()));
        BackendStub.send(exchange, 201, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The server forgets the device: its next ping check-in hears that it was disassociated. */
    public void forget(String deviceGuid) {
        deviceGuids.values().remove(deviceGuid);
    }

    public void pingCheckin(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().equals("/" + PING_CHECKIN + "/v1/checkin")) {
            BackendStub.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        if (!backend.isAuthorized(exchange, PING_CHECKIN)) {
            BackendStub.send(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        String device;
        try {
            device = JsonParser.parseString(new String(BackendStub.read(exchange), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("device_guid").getAsString();
        } catch (RuntimeException e) {
            BackendStub.send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("disassociated", !deviceGuids.containsValue(device));
        BackendStub.send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }
}
