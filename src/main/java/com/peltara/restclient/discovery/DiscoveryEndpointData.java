/*
 * Turns one JSON object from the discovery service into an immutable endpoint record holding a
 * name, a URL and an optional keymaster service name. The discovery client registers the nested
 * deserializer with Gson and uses it to read arrays of these records from fetched or stored
 * content.
 */
package com.peltara.restclient.discovery;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class DiscoveryEndpointData {

    public final String name;
    public final String url;

    /**
     * Null when the JSON leaves out "keymaster_service_name" or sets it to JSON null.
     */
    public final String keymasterServiceName;

    public DiscoveryEndpointData(String name, String url, String keymasterServiceName) {
        this.name = name;
        this.url = url;
        this.keymasterServiceName = keymasterServiceName;
    }

    public String getKeymasterServiceName() {
        return keymasterServiceName;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public static class DiscoveryEndpointDataDeserializer implements JsonDeserializer<DiscoveryEndpointData> {
        @Override
        public DiscoveryEndpointData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

            // Arrays, primitives and JSON null are rejected before any field is read.
            if(!json.isJsonObject()) {
                throw new JsonParseException("Unable to convert to DiscoveryEndpoint, is not an object");
            }

            JsonObject data = json.getAsJsonObject();


            // Any failure inside this block is rewrapped as a JsonParseException that keeps the
            // cause, so callers only handle that one type. For example, a missing "name" key makes
            // get return null and the following call throw.
            try {
                String name = data.get("name").getAsString();
                String keymasterServiceName = data.has("keymaster_service_name") && !data.get("keymaster_service_name").isJsonNull() ? data.get("keymaster_service_name").getAsString() : null;
                // The URL is read from a nested object, {"link":{"href":...}}, not from a
                // top-level field.
                String href = data.get("link").getAsJsonObject().get("href").getAsString();

                if (name == null || href == null) {
                    throw new JsonParseException("Name or url was null");
                }

                return new DiscoveryEndpointData(name, href, keymasterServiceName);

            } catch (Exception e) {
                throw new JsonParseException("Unable to parse discovery endpoint", e);
            }
        }
    }
}
