/*
 * Wraps a JSONObject as a Configuration that is read by key. Every getter goes through getRawValue
 * and returns null when the key is missing, null or empty, or when the value has the wrong type.
 * Nested objects are wrapped in new JsonConfiguration instances, and arrays are filtered down to
 * their String or JSONObject elements.
 */
package com.elmetor.analytics.configuration.json;

import com.elmetor.analytics.framework.configuration.Configuration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configuration for JSON.
 */
public class JsonConfiguration
        implements Configuration {
    /**
     * Never null once the constructor returns, so the getters can dereference it without checks.
     */
    private JSONObject json;

    JsonConfiguration(JSONObject json)
    {
        if (json == null) {
            throw new NullPointerException("The supplied JSON object cannot be null.");
        }
        this.json = json;
    }

    /**
     * Keeps only String elements. For example, ["a", 1, "b"] yields [a, b]. An element that fails
     * to read is skipped rather than aborting the list.
     */
    private List<String> parseStrings(JSONArray array) {
        List<String> values = new ArrayList();

        for (int i = 0; i < array.length(); i++) {
            try {
                if ((array.get(i) instanceof String)) {
                    values.add(array.getString(i));
                }
            } catch (JSONException e) {
            }
        }
        return values;
    }

    /**
     * Keeps only JSONObject elements and wraps each one. For example, [{}, "x", {}] yields two
     * configurations.
     */
    private List<Configuration> parseConfigurations(JSONArray array) {
        List<Configuration> values = new ArrayList();

        for (int i = 0; i < array.length(); i++) {
            try {
                if ((array.get(i) instanceof JSONObject)) {
                    values.add(new JsonConfiguration(array.getJSONObject(i)));
                }
            } catch (JSONException e) {
            }
        }
        return values;
    }

    @Override
    public String getString(String name)
    {
        Object value;
        try {
            value = getRawValue(name);
        } catch (JSONException e) {
            return null;
        }
        Object result = null;

        if (value != null) {
            // Numbers and booleans are turned into text, so 5 gives "5" and true gives "true".
            // Character values pass getRawValue but are not listed here, so they give null, as do
            // arrays and objects.
            if (((value instanceof String)) || ((value instanceof Integer)) || ((value instanceof Boolean)) || ((value instanceof Long)) || ((value instanceof Double)) ||

                    ((value instanceof Float))) {
                result = value.toString();
            } else {
                result = null;
            }
        }
        return (String) result;
    }

    @Override
    public List<String> getStringList(String name)
    {
        Object value;
        try {
            value = getRawValue(name);
        } catch (JSONException e) {
            return null;
        }
        Object returnValue = null;

        // A value that is not an array gives null rather than an empty list. An empty array gives
        // an empty list.
        if ((value instanceof JSONArray)) {
            returnValue = parseStrings((JSONArray) value);
        }
        return (List<String>) returnValue;
    }

    @Override
    public Configuration getSection(String name)
    {
        Object value;
        try {
            value = getRawValue(name);
        } catch (JSONException e) {
            return null;
        }
        Object result = null;
        if ((value instanceof JSONObject)) {
            result = new JsonConfiguration((JSONObject) value);
        }
        return (Configuration) result;
    }

    @Override
    public List<Configuration> getSectionList(String name)
    {
        Object value;
        try {
            value = getRawValue(name);
        } catch (JSONException e) {
            return null;
        }
        Object returnValue = null;
        if ((value instanceof JSONArray)) {
            returnValue = parseConfigurations((JSONArray) value);
        }
        return (List<Configuration>) returnValue;
    }

    public Object getRawValue(String key)
            throws JSONException
    {
        // A null or empty key returns null without touching the JSON, so every getter then returns
        // null.
        if ((key == null) || ("".equals(key))) {
            return null;
        }

        // JSONObject.get throws JSONException for a missing key. The getters catch it and return
        // null.
        Object value = this.json.get(key);
        if ((value instanceof String) ||

                ((value instanceof JSONArray)) || ((value instanceof JSONObject)) || ((value instanceof Integer)) || ((value instanceof Boolean)) ||

                ((value instanceof Double)) || ((value instanceof Float)) || ((value instanceof Long)) ||

                ((value instanceof Character))) {
            return value;
        }
        return null;
    }
}
