/*
 * STAND-IN for the backend's cloud app scan ("app_intel"): POST {"apps": [{"request_id", "uri",
 * "hash", "package"}]} answers, for each app, {"request_id", "status"}: "app_known" with the
 * "assessments" the data file (stubs/backend/app_intel.json) lists for the app's APK hash, else
 * "app_unknown", which leaves the app to the local scan. The data file is re-read per request.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class AppIntelService implements HttpHandler {
    public static final String NAME = "app_intel";

    private final Path dataFile;

    public AppIntelService(Path dataFile) {
        this.dataFile = dataFile;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            BackendStub.send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        JsonArray apps;
        try {
            apps = JsonParser.parseString(new String(BackendStub.read(exchange), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("apps");
        } catch (RuntimeException e) {
            BackendStub.send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        JsonObject knownBad = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject()
                .getAsJsonObject("known_bad");
        JsonArray answers = new JsonArray();
        for (JsonElement element : apps) {
            JsonObject app = element.getAsJsonObject();
            JsonObject answer = new JsonObject();
            answer.add("request_id", app.get("request_id"));
            String hash = app.has("hash") && !app.get("hash").isJsonNull() ? app.get("hash").getAsString() : "";
            if (knownBad.has(hash)) {
                JsonArray assessments = new JsonArray();
                assessments.add(knownBad.get(hash));
                answer.addProperty("status", "app_known");
                answer.add("assessments", assessments);
            } else {
                answer.addProperty("status", "app_unknown");
            }
            answers.add(answer);
        }
        BackendStub.send(exchange, 200, "application/json", answers.toString().getBytes(StandardCharsets.UTF_8));
    }
}
