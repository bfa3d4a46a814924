package org.ellaria.common.cli;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Reading values from json-simple objects.
 */
public class JsonUtils
{
    /**
     * Text of a value (JSON text for an object or array), or null when missing.
     */
    public static String getStringOrNull(JSONObject json, String key)
    {
        Object value = json == null ? null : json.get(key);
        // JSONObject and JSONArray are JSONAware, so a nested value comes back as JSON text that
        // getJsonArray(json, key) can parse again.
        if (value instanceof JSONAware)
        {
            return ((JSONAware) value).toJSONString();
        }
        // Other values use toString: a Long 5 gives 5, a Double 5 gives 5.0 and true gives true.
        return value == null ? null : value.toString();
    }

    /**
     * Text of a value (JSON text for an object or array), or an empty string when missing.
     */
    public static String getString(JSONObject json, String key)
    {
        return StringUtils.defaultString(getStringOrNull(json, key));
    }

    /**
     * Object from JSON text; an empty object for blank text.
     *
     * @throws RemoteRestException if the text is not a JSON object
     */
    public static JSONObject getJson(String text) throws RemoteRestException
    {
        return parse(text, JSONObject.class, new JSONObject());
    }

    /**
     * Object from JSON text, or null when the text is blank or not a JSON object.
     */
    public static JSONObject getJsonOrNull(String text)
    {
        try
        {
            Object value = parse(text);
            return value instanceof JSONObject ? (JSONObject) value : null;
        }
        catch (RemoteRestException exception)
        {
            return null;
        }
    }

    /**
     * Array from JSON text; an empty array for blank text.
     *
     * @throws RemoteRestException if the text is not a JSON array
     */
    public static JSONArray getJsonArray(String text) throws RemoteRestException
    {
        return parse(text, JSONArray.class, new JSONArray());
    }

    /**
     * The objects of an array value; an empty list when the key is missing.
     */
    public static List<JSONObject> getJsonArray(JSONObject json, String key) throws RemoteRestException
    {
        List<JSONObject> list = new ArrayList<>();
        // The value goes through its text and back. A value that is not an array, like "x" or 5,
        // throws RemoteRestException.
        for (Object entry : getJsonArray(getString(json, key)))
        {
            // Entries that are not objects, like numbers or strings, are skipped.
            if (entry instanceof JSONObject)
            {
                list.add((JSONObject) entry);
            }
        }
        return list;
    }

    /**
     * Parsed JSON text of a type; the empty value for blank text.
     */
    private static <T> T parse(String text, Class<T> type, T empty) throws RemoteRestException
    {
        Object value = parse(text);
        if (value == null)
        {
            // The text null also parses to null, so it gives the empty value as blank text does.
            return empty;
        }
        if (!type.isInstance(value))
        {
            // Text is cut to 200 characters so that a large response does not flood the message.
            throw new RemoteRestException(type.getSimpleName() + " expected: " + StringUtils.abbreviate(text, 200));
        }
        return type.cast(value);
    }

    private static Object parse(String text) throws RemoteRestException
    {
        if (StringUtils.isBlank(text))
        {
            return null;
        }
        try
        {
            return new JSONParser().parse(text);
        }
        catch (ParseException exception)
        {
            throw new RemoteRestException("Invalid JSON: " + StringUtils.abbreviate(text, 200));
        }
    }

    public static Long getLongOrNull(JSONObject json, String key)
    {
        Object value = json == null ? null : json.get(key);
        if (value instanceof Number)
        {
            // longValue drops the fraction: 2.9 gives 2.
            return ((Number) value).longValue();
        }
        try
        {
            // Text is trimmed and then parsed: " 12 " gives 12. Both 1.5 and a number past the
            // long range give null.
            return value == null ? null : Long.valueOf(value.toString().trim());
        }
        catch (NumberFormatException exception)
        {
            return null;
        }
    }

    /**
     * Number value, 0 when missing.
     */
    public static long getLong(JSONObject json, String key)
    {
        Long value = getLongOrNull(json, key);
        return value == null ? 0 : value;
    }

    public static Integer getIntegerOrNull(JSONObject json, String key)
    {
        Long value = getLongOrNull(json, key);
        // intValue keeps the low 32 bits: 4294967297 gives 1.
        return value == null ? null : value.intValue();
    }

    /**
     * Number value, 0 when missing.
     */
    public static Integer getInteger(JSONObject json, String key)
    {
        // The cast keeps the low 32 bits, as in getIntegerOrNull.
        return (int) getLong(json, key);
    }

    public static Boolean getBooleanOrNull(JSONObject json, String key)
    {
        String value = getStringOrNull(json, key);
        // Only true, in any case, gives true; yes, 1 and other text give false.
        return value == null ? null : Boolean.valueOf(value.trim());
    }

    /**
     * Boolean value, false when missing.
     */
    public static Boolean getBoolean(JSONObject json, String key)
    {
        return Boolean.TRUE.equals(getBooleanOrNull(json, key));
    }
}
