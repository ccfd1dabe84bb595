/*
 * STAND-IN for the breach service of the backend, served by the stand-in server on loopback. The
 * breaches come from the data file stubs/backend/breaches.json; archived breaches are kept in
 * memory per device. GET lists the summaries of the breaches not archived (with the file's
 * ttlMins), GET ?breach_guids=a,b answers the details of those breaches (with the file's
 * syncTime; at most 25 guids a query), PATCH {"breachGuids":[{"guid","breachVersion"}]} archives breaches. A request it
 * refuses gets {"errorCode","message"}; one without a keymaster token for the service gets 401.
 * A device is told apart by the master token its service token was issued to.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class BreachService implements HttpHandler {
    private static final int MAX_GUIDS = 25;
    private final JsonObject data;
    private final BackendStub backend;
    private final String name;
    /** Per device: the guids of the archived breaches. */
    private final Map<String, Set<String>> archived = new ConcurrentHashMap<>();
    /** Number of summary lists served, so a caller can tell a cached answer from a fetched one. */
    public final AtomicInteger summaryRequests = new AtomicInteger();

    public BreachService(BackendStub backend, String name, Path dataFile) throws IOException {
        this.data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        this.backend = backend;
        this.name = name;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String device = device(backend, name, exchange);
        if (device == null) {
            return;
        }
        Set<String> archive = archived.computeIfAbsent(device, d -> ConcurrentHashMap.newKeySet());
        String guids = query(exchange, "breach_guids");
        switch (exchange.getRequestMethod()) {
            case "GET":
                if (guids == null) {
                    summaryRequests.incrementAndGet();
                    send(exchange, 200, summaries(archive));
                } else if (guids.split(",").length > MAX_GUIDS) {
                    refuse(exchange, 400, "TOO_MANY_GUIDS", "at most " + MAX_GUIDS + " breach_guids");
                } else {
                    send(exchange, 200, details(new HashSet<>(Arrays.asList(guids.split(",")))));
                }
                return;
            case "PATCH":
                archive(exchange, archive);
                return;
            default:
                refuse(exchange, 405, "METHOD_NOT_ALLOWED", exchange.getRequestMethod());
        }
    }

    private JsonObject summaries(Set<String> archive) {
        JsonArray list = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("breaches")) {
            JsonObject breach = element.getAsJsonObject();
            if (archive.contains(breach.get("guid").getAsString())) {
                continue;
            }
            JsonObject summary = new JsonObject();
            summary.add("guid", breach.get("guid"));
            summary.add("_breachAlertDate", breach.get("breachAlertDate"));
            summary.add("_breachMetadataCreationDate", breach.get("metadataCreationDate"));
            list.add(summary);
        }
        JsonObject answer = new JsonObject();
        answer.add("breachSummary", list);
        answer.add("ttlMins", data.get("ttlMins"));
        return answer;
    }

    private JsonObject details(Set<String> guids) {
        JsonArray list = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("breaches")) {
            if (guids.contains(element.getAsJsonObject().get("guid").getAsString())) {
                list.add(element);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("breaches", list);
        answer.add("syncTime", data.get("syncTime"));
        return answer;
    }

    private void archive(HttpExchange exchange, Set<String> archive) throws IOException {
        JsonElement requested = body(exchange).get("breachGuids");
        if (requested == null || !requested.isJsonArray() || requested.getAsJsonArray().isEmpty()) {
            refuse(exchange, 400, "INVALID_REQUEST", "breachGuids is required");
            return;
        }
        Set<String> found = new HashSet<>();
        for (JsonElement element : requested.getAsJsonArray()) {
            String guid = element.getAsJsonObject().get("guid").getAsString();
            if (details(Set.of(guid)).getAsJsonArray("breaches").isEmpty()) {
                refuse(exchange, 404, "NOT_FOUND", "unknown breach " + guid);
                return;
            }
            found.add(guid);
        }
        archive.addAll(found);
        JsonObject answer = new JsonObject();
        answer.add("breachGuids", requested);
        send(exchange, 200, answer);
    }

    /** The device the request comes from, or null once a request without a token is refused. */
    static String device(BackendStub backend, String service, HttpExchange exchange) throws IOException {
        if (!backend.isAuthorized(exchange, service)) {
            refuse(exchange, 401, "UNAUTHORIZED", "no keymaster token for " + service);
            return null;
        }
        return backend.deviceOf(exchange);
    }

    static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts[0].equals(name) && parts.length == 2) {
                return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    static JsonObject body(HttpExchange exchange) {
        try {
            return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    static void send(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void refuse(HttpExchange exchange, int status, String errorCode, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("errorCode", errorCode);
        error.addProperty("message", message);
        send(exchange, status, error);
    }
}
