/*
 * STAND-IN for the user information service of the backend, served by the stand-in server on
 * loopback. It keeps each device's entries in memory. GET lists them as {"data":[{information,
 * label, guid, user_information_type, associated_information, creation_time}], "expiryTime"};
 * PATCH {"addData"|"updateData"|"deleteData":[…]} adds entries (new guid), changes labels or
 * deletes entries, and answers {"updatedItems":[{"userInfoType","guid"}], "expiryTime":0} (the
 * profile changed, so nothing may be cached from it); DELETE removes every entry. A request it
 * refuses gets {"errorCode","message"} and changes nothing; one without a keymaster token for the
 * service gets 401. A device is told apart by the master token its service token was issued to.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class UserInformationService implements HttpHandler {
    private static final Set<String> TYPES = Set.of("EmailAddress", "Username", "PassportInfo", "NationalInfo",
            "PhoneNumber", "MedicalInfo", "BankInfo", "CreditCard", "DriversLicense", "SocialMediaInfo");

    private final BackendStub backend;
    private final String name;
    /** Minutes a fetched profile may be cached. */
    private final long expiryMinutes;
    private final Map<String, Map<String, JsonObject>> entries = new ConcurrentHashMap<>();

    public UserInformationService(BackendStub backend, String name, long expiryMinutes) {
        this.backend = backend;
        this.name = name;
        this.expiryMinutes = expiryMinutes;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String token = BreachService.device(backend, name, exchange);
        if (token == null) {
            return;
        }
        Map<String, JsonObject> device = entries.computeIfAbsent(token, d -> new LinkedHashMap<>());
        synchronized (device) {
            switch (exchange.getRequestMethod()) {
                case "GET":
                    JsonObject answer = new JsonObject();
                    JsonArray data = new JsonArray();
                    device.values().forEach(data::add);
                    answer.add("data", data);
                    answer.addProperty("expiryTime", expiryMinutes);
                    BreachService.send(exchange, 200, answer);
                    return;
                case "PATCH":
                    patch(exchange, device);
                    return;
                case "DELETE":
                    JsonArray removed = updated(device.values().toArray(new JsonObject[0]));
                    device.clear();
                    BreachService.send(exchange, 200, changed(removed));
                    return;
                default:
                    BreachService.refuse(exchange, 405, "METHOD_NOT_ALLOWED", exchange.getRequestMethod());
            }
        }
    }

    private void patch(HttpExchange exchange, Map<String, JsonObject> device) throws IOException {
        JsonObject body = BreachService.body(exchange);
        JsonArray add = list(body, "addData");
        JsonArray update = list(body, "updateData");
        JsonArray delete = list(body, "deleteData");
        if (add.isEmpty() && update.isEmpty() && delete.isEmpty()) {
            BreachService.refuse(exchange, 400, "INVALID_REQUEST", "addData, updateData or deleteData is required");
            return;
        }
        // Everything is checked before anything changes.
        for (JsonElement element : add) {
            JsonObject item = element.getAsJsonObject();
            if (text(item, "value") == null || text(item, "value").isEmpty() || !TYPES.contains(text(item, "userInfoType"))) {
                BreachService.refuse(exchange, 400, "INVALID_DATA_VALUES", "value and a known userInfoType are required");
                return;
            }
        }
        JsonArray changes = new JsonArray();
        changes.addAll(update);
        changes.addAll(delete);
        for (JsonElement element : changes) {
            if (!device.containsKey(text(element.getAsJsonObject(), "guid"))) {
                BreachService.refuse(exchange, 404, "NOT_FOUND", "unknown guid " + text(element.getAsJsonObject(), "guid"));
                return;
            }
        }
        JsonArray updated = new JsonArray();
        for (JsonElement element : add) {
            JsonObject item = element.getAsJsonObject();
            JsonObject entry = new JsonObject();
            entry.addProperty("information", text(item, "value"));
            entry.addProperty("label", text(item, "label"));
            entry.addProperty("guid", UUID.randomUUID().toString());
            entry.addProperty("user_information_type", text(item, "userInfoType"));
            entry.add("associated_information", item.get("associatedInfos"));
            entry.addProperty("creation_time", System.currentTimeMillis());
            device.put(text(entry, "guid"), entry);
            updated.addAll(updated(entry));
        }
        for (JsonElement element : update) {
            JsonObject entry = device.get(text(element.getAsJsonObject(), "guid"));
            entry.addProperty("label", text(element.getAsJsonObject(), "label"));
            updated.addAll(updated(entry));
        }
        for (JsonElement element : delete) {
            updated.addAll(updated(device.remove(text(element.getAsJsonObject(), "guid"))));
        }
        BreachService.send(exchange, 200, changed(updated));
    }

    private static JsonArray list(JsonObject body, String name) {
        JsonElement list = body.get(name);
        return list != null && list.isJsonArray() ? list.getAsJsonArray() : new JsonArray();
    }

    private static String text(JsonObject item, String name) {
        JsonElement value = item.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonArray updated(JsonObject... entries) {
        JsonArray items = new JsonArray();
        for (JsonObject entry : entries) {
            JsonObject item = new JsonObject();
            item.add("userInfoType", entry.get("user_information_type"));
            item.add("guid", entry.get("guid"));
            items.add(item);
        }
        return items;
    }

    private static JsonObject changed(JsonArray items) {
        JsonObject answer = new JsonObject();
        answer.add("updatedItems", items);
        answer.addProperty("expiryTime", 0);
        return answer;
    }
}
