package com.norvatia.ml.wrapper.util;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts lists and maps, nested ones included, to JSON.
 */
public final class JsonConverstionUtils {

    private JsonConverstionUtils() {
    }

    public static JSONArray listToJson(List<?> list) {
        return new JSONArray(list);
    }

    public static JSONObject mapToJson(Map<?, ?> map) {
        return new JSONObject(map);
    }
}
