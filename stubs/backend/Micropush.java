/*
 * STAND-IN for the micropush service's token registration, part of the backend stand-in
 * (BackendStub registers it as "micropush"). POST /micropush/v1/push_token with a service token
 * issued for "micropush" and JSON {"push_token", "certificate_identifier"} keeps the token as the
 * device's push token and answers 204; a body without a push_token is a 400.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Micropush implements HttpHandler {
    public static final String NAME = "micropush";

    private final BackendStub backend;
    /** the push tokens registered, oldest first */
    public final List<String> pushTokens = new CopyOnWriteArrayList<>();

    public Micropush(BackendStub backend) {
        this.backend = backend;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().equals("/" + NAME + "/v1/push_token")) {
            BackendStub.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        if (!backend.isAuthorized(exchange, NAME)) {
            BackendStub.send(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        JsonElement token = null;
        try {
            JsonObject body = JsonParser.parseString(new String(BackendStub.read(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
            token = body.get("push_token");
        } catch (RuntimeException e) {
            // answered below as a bad request
        }
        if (token == null || token.isJsonNull() || token.getAsString().isEmpty()) {
            BackendStub.send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        pushTokens.add(token.getAsString());
        BackendStub.send(exchange, 204, "text/plain", new byte[0]);
    }
}
