/*
 * Reads values out of JSON text or JSON objects. Empty input and parse errors are turned into
 * null, or into the default the caller gives.
 */
package com.garsadex.ssl.service.netmonitor;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Null- and empty-tolerant JSON reads; they never throw.
 */
class JsonUtils {

    static JSONObject getJSONObject(String json, String key) {
        JSONObject obj = parse(json);
        return obj == null ? null : obj.optJSONObject(key);
    }

    static String getString(JSONObject obj, String key, String def) {
        // A null object or a missing key gives the caller's default instead of throwing.
        if (obj == null || !obj.has(key)) {
            return def;
        }
        return obj.optString(key, def);
    }

    static String getString(String json, String key, String def) {
        return getString(parse(json), key, def);
    }

    private static JSONObject parse(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            // Every parse failure is swallowed, so callers cannot tell bad JSON apart from a
            // missing key.
            return null;
        }
    }
}
