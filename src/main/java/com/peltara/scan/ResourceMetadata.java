package com.peltara.scan;

import java.util.HashMap;
import org.apache.tika.mime.MediaType;

/**
 * Named values about a resource (size, name, paths, times) and its media type.
 */
public class ResourceMetadata {
    public static final String SIZE = "com.peltara.scan.ResourceMetadata.size";
    public static final String NAME = "com.peltara.scan.ResourceMetadata.name";
    public static final String MEDIA_TYPE = "com.peltara.scan.ResourceMetadata.mediaType";

    public final HashMap<String, Object> values = new HashMap<String, Object>();

    public MediaType getMediaType() {
        Object mt = values.get(MEDIA_TYPE);
        return mt == null ? MediaType.OCTET_STREAM : (MediaType) mt;
    }

    public void setMediaType(MediaType mediaType) {
        values.put(MEDIA_TYPE, mediaType);
    }

    public long getLong(String key) {
        Object v = values.get(key);
        return v == null ? 0 : ((Number) v).longValue();
    }

    public String getString(String key) {
        Object v = values.get(key);
        return v == null ? null : v.toString();
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
