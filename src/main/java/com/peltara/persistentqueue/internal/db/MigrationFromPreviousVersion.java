package com.peltara.persistentqueue.internal.db;

import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Helpers of RestClientDbOpenHelper's upgrades.
 */
public class MigrationFromPreviousVersion {
    public static final Logger logger = LoggerFactory.getLogger(MigrationFromPreviousVersion.class);

    /**
     * Body keys of which only the newest queued request is kept by the version 3 upgrade. No
     * request of this tree names one.
     */
    public static final Collection<String> uniqueRequestKeys = Collections.emptyList();

    /** Reads a request stored in a file; null when the file can't be read. */
    public static String readRequestFile(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.error("Unable to read request file", e);
            return null;
        }
    }

    /** The persisted mBody is a JSON array of the body's bytes; returns them as UTF-8 text. */
    public static String bodyToString(JSONArray body) throws JSONException {
        byte[] bytes = new byte[body.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) body.getInt(i);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
