/*
 * Static readers for org.json objects that treat a missing key and an explicit JSON null the same
 * way. Required getters throw JSONException in that case. Optional getters return a default, null
 * or "" instead, and also swallow type mismatches.
 */
package api;

import app.telemetry.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsing utils
 */
public class JsonUtils {

    public static String getRequiredString(JSONObject obj, String name) throws JSONException {
        if (obj.isNull(name)) {
            throw new JSONException(name + " cannot be null");
        }
        // getString also turns non-string values such as numbers into text.
        return obj.getString(name);
    }

    public static String getStringOrDefault(JSONObject obj, String name, String defaultValue) {
        if (obj.isNull(name)) {
            return defaultValue;
        }
        // Non-null values of other types are returned as their text form.
        return obj.optString(name, defaultValue);
    }

    public static String getStringOrEmpty(JSONObject obj, String name) {
        if (obj.isNull(name)) {
            return "";
        }
        return obj.optString(name);
    }

    public static JSONObject getJsonObjectOrNull(JSONObject obj, String name) {
        if (obj.isNull(name)) {
            return null;
        }
        return obj.optJSONObject(name);
    }

    public static Integer getIntOrNull(JSONObject obj, String name) {
        return getIntOrNullWithLog(obj, name, true);
    }

    /**
     * A value that cannot be read as an int returns null, and it is logged only when logOnFailure
     * is true.
     */
    public static Integer getIntOrNullWithLog(JSONObject obj, String name, boolean logOnFailure) {
        if (obj.isNull(name)) {
            return null;
        }
        Integer value = null;
        try {
            // getInt converts numeric types and numeric strings: 3.9 gives 3 and "12" gives 12,
            // while "abc" throws and yields null.
            value = obj.getInt(name);
        } catch (JSONException e) {
            if (logOnFailure) {
                AppLogger.getInstance().error("JsonUtils", "Unable to parse " + name);
            }
        }
        return value;
    }

    public static Double getDoubleOrNull(JSONObject obj, String name) {
        if (obj.isNull(name)) {
            return null;
        }
        Double value = null;
        try {
            value = obj.getDouble(name);
        } catch (JSONException e) {
            // ignore failure
        }
        return value;
    }

    /**
     * Only integers count as booleans: 1 gives true, 0 or 2 give false, and -1, true or "yes" fall
     * back to the default because optInt returns -1.
     */
    public static Boolean getBooleanOrNull(JSONObject obj, String name, Boolean defaultValue) {
        if (obj.isNull(name)) {
            return defaultValue;
        }
        int value = obj.optInt(name, -1);
        if (value == -1) {
            return defaultValue;
        }
        return value == 1;
    }

    public static boolean getBooleanOrDefault(JSONObject obj, String name, boolean defaultValue) {
        if (obj.isNull(name)) {
            return defaultValue;
        }
        // optBoolean accepts true and false and the strings "true" and "false" in any case;
        // anything else returns the default.
        return obj.optBoolean(name, defaultValue);
    }

    public static int getRequiredInt(JSONObject obj, String name) throws JSONException {
        if (obj.isNull(name)) {
            throw new JSONException(name + " cannot be null");
        }
        return obj.getInt(name);
    }

    public static double getRequiredDouble(JSONObject obj, String name) throws JSONException {
        if (obj.isNull(name)) {
            throw new JSONException(name + " cannot be null");
        }
        return obj.getDouble(name);
    }

    public static boolean getRequiredBoolean(JSONObject obj, String name) throws JSONException {
        if (obj.isNull(name)) {
            throw new JSONException(name + " cannot be null");
        }
        return obj.getBoolean(name);
    }
}
