package com.peltara.androidcommons.util;

import java.util.Map;

import org.json.JSONObject;

/**
 * Makes JSON objects, so callers can be given another maker.
 */
public class JSONObjectFactory {
    public JSONObject createJSONObject(Map<String, Object> values) {
        return new JSONObject(values);
    }
}
