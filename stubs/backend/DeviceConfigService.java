/*
 * STAND-IN for the backend's device config service, served by BackendStub as "deviceconfig":
 * GET /deviceconfig with a service token keymaster issued for "deviceconfig" (else 401) answers
 * the versioned config of the data file (stubs/backend/deviceconfig.json, {"version", "body": {key:
 * config}}), or 204 when it already gave this client (its token) that version.
 */
package backend;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceConfigService implements HttpHandler {
    public static final String NAME = "deviceconfig";

    private final BackendStub backend;
    /** The data file; tests may point it elsewhere. */
    public volatile File dataFile = new File("stubs/backend/deviceconfig.json");
    /** client token -> version last given to it */
    private final Map<String, Integer> givenVersions = new ConcurrentHashMap<>();

    public DeviceConfigService(BackendStub backend) {
        this.backend = backend;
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
        byte[] config = Files.readAllBytes(dataFile.toPath());
        int version = JsonParser.parseString(new String(config, "UTF-8")).getAsJsonObject().get("version").getAsInt();
        String client = exchange.getRequestHeaders().getFirst("Auth-Token");
        Integer given = givenVersions.put(client, version);
        if (given != null && given == version) {
            BackendStub.send(exchange, 204, "application/json", new byte[0]);
            return;
        }
        BackendStub.send(exchange, 200, "application/json", config);
    }
}
