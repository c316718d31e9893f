/*
 * Fills a model's public fields, inherited ones included, from a JSONObject by reflection. The
 * constructor skips static and final fields and keys that are absent or JSON null, then asks
 * fromJson for a value of each field's declared type. Nested models are built through their own
 * JSONObject constructor, so this recursion covers whole object trees. A failure on one field is
 * printed and the remaining fields are still filled.
 */
package com.obtazo.library.abs;

import org.json.JSONObject;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Base of the JSON models. The JSON constructor fills every public, non-static, non-final field
 * whose name is a key of the object.
 */
public abstract class AbsModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public AbsModel() {
    }

    public AbsModel(JSONObject json) {
        // A null object leaves every field at its initial value.
        if (json == null) {
            return;
        }
        for (Field field : getClass().getFields()) {
            int mod = field.getModifiers();
            // Skipping JSON null keeps the field's initializer instead of writing empty text or
            // zero.
            if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || !json.has(field.getName()) || json.isNull(field.getName())) {
                continue;
            }
            try {
                Object value = fromJson(field.getType(), json, field.getName());
                // A null here, for an unsupported type or a model key whose value is not an
                // object, leaves the field untouched.
                if (value != null) {
                    field.set(this, value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The value of key converted to type, or null for a type that is not filled from JSON.
     */
    static Object fromJson(Class<?> type, JSONObject json, String key) throws Exception {
        if (type == String.class) {
            return json.optString(key);
        } else if (type == int.class || type == Integer.class) {
            return json.optInt(key);
        } else if (type == long.class || type == Long.class) {
            return json.optLong(key);
        } else if (type == short.class || type == Short.class) {
            // The narrowing cast wraps large values: 70000 becomes 4464.
            return (short) json.optInt(key);
        } else if (type == double.class || type == Double.class) {
            return json.optDouble(key);
        } else if (type == float.class || type == Float.class) {
            return (float) json.optDouble(key);
        } else if (type == boolean.class || type == Boolean.class) {
            // A real JSON boolean is kept as it is, and anything else is compared as text. So 1,
            // "1" and "TRUE" give true, while 0, "yes" and "on" give false.
            Object v = json.opt(key);
            if (v instanceof Boolean) {
                return v;
            }
            String s = String.valueOf(v);
            return s.equals("1") || s.equalsIgnoreCase("true");
        } else if (AbsModel.class.isAssignableFrom(type) && json.optJSONObject(key) != null) {
            // The nested class needs a public constructor taking a JSONObject. Without one,
            // getConstructor throws, and the caller prints the error and skips the field.
            return type.getConstructor(JSONObject.class).newInstance(json.optJSONObject(key));
        }
        return null;
    }
}
