/*
 * Static helpers that test strings and collections for content and convert between string lists,
 * arrays, JSON arrays and doubles.
 */
package com.norvatia.ml.wrapper.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;

/**
 * Small helpers for values, lists and JSON arrays.
 */
public final class Utils {

    private Utils() {
    }

    public static boolean hasValue(String value) {
        // A string of only whitespace counts as having no value.
        return value != null && !value.trim().isEmpty();
    }

    public static boolean hasValue(Collection<?> values) {
        return values != null && !values.isEmpty();
    }

    public static JSONArray getJSONArray(List<String> list) {
        return new JSONArray(list);
    }

    public static List<String> getListData(JSONArray array) {
        List<String> list = new ArrayList<>(array.length());
        for (int index = 0; index < array.length(); index++) {
            // Each element is turned into text, so a number 3 becomes "3" and a nested object
            // becomes its JSON text.
            list.add(String.valueOf(array.get(index)));
        }
        return list;
    }

    public static String[] listToArray(List<String> list) {
        return list.toArray(new String[0]);
    }

    public static ArrayList<Double> asDoubleList(List<String> list) {
        ArrayList<Double> doubles = new ArrayList<>(list.size());
        for (String value : list) {
            // Surrounding spaces are trimmed, so " 2.5 " gives 2.5; text that is not a number
            // throws NumberFormatException and no list is returned.
            doubles.add(Double.parseDouble(value.trim()));
        }
        return doubles;
    }
}
