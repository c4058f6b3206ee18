package com.welderel.selrino.android.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-safe typed reads from JSON objects.
 */
public final class JsonHelper {

    /**
     * Static helpers only; no instances are made.
     */
    private JsonHelper() {
    }

    /**
     * Reads key as the given type: String, Integer, Long, Boolean, JSONObject or JSONArray.
     * Numbers convert between each other and from numeric text; any value converts to its text.
     * @return the value, or null when json is null, the key is missing or JSON null, or the value
     *         does not fit the type
     * @throws NumberFormatException for text that is asked for as a number but is none
     */
    public static <T> T opt(JSONObject json, String key, Class<T> type) {
        // isNull is true for a missing key as well as for JSON null, so value below is never null.
        if (json == null || json.isNull(key)) {
            return null;
        }
        Object value = json.opt(key);
        try {
            if (type == String.class) {
                // Any value is accepted here: a number 5 comes back as "5", an object as its JSON
                // text.
                return type.cast(value.toString());
            } else if (type == Integer.class) {
                // A Number is narrowed, not rounded: 3.9 gives 3 and 2^32+1 gives 1. Text goes
                // through Integer.valueOf, whose NumberFormatException is not caught.
                return type.cast(value instanceof Number ? Integer.valueOf(((Number) value).intValue())
                        : Integer.valueOf(value.toString()));
            } else if (type == Long.class) {
                return type.cast(value instanceof Number ? Long.valueOf(((Number) value).longValue())
                        : Long.valueOf(value.toString()));
            } else if (type == Boolean.class) {
                // Only a real Boolean or the text true/false in any case counts; "1" or "yes"
                // gives null rather than false.
                return value instanceof Boolean ? type.cast(value)
                        : "true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString())
                                ? type.cast(Boolean.valueOf(value.toString())) : null;
            } else if (type == JSONObject.class) {
                // Text holding JSON is parsed. Text that doesn't parse raises JSONException and
                // ends as null.
                return type.cast(value instanceof JSONObject ? value : new JSONObject(value.toString()));
            } else if (type == JSONArray.class) {
                return type.cast(value instanceof JSONArray ? value : new JSONArray(value.toString()));
            }
            return type.isInstance(value) ? type.cast(value) : null;
        } catch (JSONException e) {
            return null;
        }
    }
}
