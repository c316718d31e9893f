package com.fenteria.lib.chat.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * JSON helpers for the message model.
 */
public class JsonUtils {

    /** optString gives "" for a missing key and "null" for a JSON null: both mean no value. */
    public static String ConvertNull(String value) {
        if (value == null || value.length() == 0 || "null".equals(value)) {
            return null;
        }
        return value;
    }

    public static List<String> toStringList(JSONArray jsonArray) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(jsonArray.optString(i));
        }
        return list;
    }
}
