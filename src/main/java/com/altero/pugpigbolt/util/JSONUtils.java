package com.altero.pugpigbolt.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    /** The JSON object in string, or null when string is null or not one. */
    public static JSONObject parse(String string) {
        try {
            return string == null ? null : new JSONObject(string);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The string under key, or null when object is null or has none. */
    public static String string(JSONObject object, String key) {
        return object == null ? null : object.optString(key, null);
    }

    /** Puts value under key; a null value removes the key. */
    public static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
