package com.zenrivio.csp.internal.base.json;

import com.zenrivio.csp.common.api.exception.CspGeneralException;
import com.zenrivio.csp.internal.base.logging.LogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsing and extraction of values from a default JSON object.
 */
public class JsonExtractor {

    private static final String TAG = JsonExtractor.class.getSimpleName();
    //default json object
    JSONObject json = null;

    /**
     * Returns null when the text is not a JSON array. "[]" gives an empty list.
     */
    public static ArrayList<String> parseStringList(String listAsJsonString) {
        ArrayList<String> strList = null;
        try {

            JSONArray jsonarray = new JSONArray(listAsJsonString);
            if (jsonarray != null) {
                strList = new ArrayList<String>();

                for (int i = 0; i < jsonarray.length(); i++) {
                    strList.add(jsonarray.getString(i));
                }
            }

        } catch (Exception e) {
            LogManager.error(TAG, "Exception in deserializeToArrayList" + e.getMessage());
        }

        return strList;
    }

    /**
     * Absent or empty non-mandatory values come back as 0, because Long.valueOf("") throws a
     * NumberFormatException that is dropped. "12x" also gives 0. A mandatory miss comes from
     * extractString as a CspGeneralException and is wrapped again by the second catch.
     */
    public long getLong(String key, boolean ismandatory, boolean ignoreCase)
            throws CspGeneralException {

        long intValue = 0L;
        try {
            intValue = Long.valueOf(extractString(key, ismandatory, false, ignoreCase));
        } catch (NumberFormatException e) {
            if (ismandatory) {
                throw new CspGeneralException(e.getMessage(), e.getMessage());
            }
        } catch (Exception e) {
            throw new CspGeneralException(e.getMessage(), e.getMessage());
        }

        return intValue;
    }

    /**
     * Extract a string from the JSON. Like for other extract methods, we support ignoring case for
     * key to be searched. If the value of the key is not found and ismandatory is true(mandatory
     * value) an exception is raised.
     *
     * @param key - JSON key
     * @param ismandatory - mandatory value on JSON or not
     * @param unused - not used
     * @param caseInsensitive - ignore case of the key for search or not
     * @return extracted key value from JSON
     * @throws CspGeneralException, in case ismandatory is true and value for key is not found
     */
    public String extractString(final String key, boolean ismandatory,
            boolean unused, boolean caseInsensitive) throws CspGeneralException {

        // Absent keys and read errors leave this as "", so callers get "" rather than null. The
        // mandatory check below treats that as missing.
        String value = "";
        String search = key;
        try {
            // When case is ignored, the first key in iteration order that matches ignoring case is
            // used. With no match, the original key is searched.
            if (caseInsensitive) {
                Iterator<?> iter = json.keys();
                while (iter.hasNext()) {
                    String ignoreCaseKey = (String) iter.next();
                    if (ignoreCaseKey
                            .compareToIgnoreCase(key) == 0) {
                        search = ignoreCaseKey;
                        break;
                    }
                }
            }
            // The read is destructive: a second extract of the same key returns "", and fails if
            // mandatory. A JSON null value reads as the text "null".
            Object removed = json.remove(search);
            if (removed != null) {
                value = removed.toString();
            }
        } catch (Exception e) {
            LogManager.info(TAG, "Exception in extractStringFromJSON " + e.getMessage());
        }

        // Also throws when the key exists but holds an empty string.
        if (ismandatory && (value == null || value
                .isEmpty())) {
            throw new CspGeneralException("Mandatory value extraction failed",
                    String.format("Value extraction for key %s in %s JSON failed", search,
                            json.toString()));
        }
        return value;
    }

    /**
     * Converts a json array to a list of its elements as strings and sets the first element as
     * the default json object.
     *
     * @param jsonArray - JSON array text
     * @return list of the elements of the JSONArray as strings, or null if the array is empty
     */
    public ArrayList<String> loadJsonArray(String jsonArray) {
        // Stays null for an empty array, so callers cannot tell "[]" from text that failed to
        // parse.
        ArrayList<String> jsonList = null;
        try {
            JSONArray jsonarray = new JSONArray(jsonArray);
            if (jsonarray.length() > 0) {
                jsonList = new ArrayList<String>();
                for (int currentJsonObjectIdx = 0;
                        currentJsonObjectIdx < jsonarray.length(); currentJsonObjectIdx++) {
                    // Each element is stored as its JSON text, so objects and arrays become their
                    // serialized form.
                    jsonList.add(jsonarray.get(currentJsonObjectIdx).toString());
                }
            }
            // Runs after the list is built. If the array is empty or its first element is not an
            // object, the list is still returned and the previous default object is kept.
            json = jsonarray.getJSONObject(0);
        } catch (Exception e) {
            LogManager.error(TAG, "Exception in loadJSONArray" + e.getMessage());
        }

        return jsonList;
    }

    // extract all key value pairs from default json object

    /**
     * Copies all key-value pairs from JSON to hash-map.
     *
     * @return hash-map containing all T(String, String) key-value pairs data from JSON object
     */
    public HashMap<String, String> copyAllKeyValues() {
        HashMap<String, String> result = new HashMap<String, String>();
        Iterator<?> keys = json.keys();

        while (keys.hasNext()) {
            String key = (String) keys.next();

            String value = null;
            try {
                // Values that getString rejects are logged and skipped; they do not stop the copy.
                value = json.getString(key);
                result.put(key, value);
            } catch (JSONException e) {
                LogManager.error(TAG, "Exception in extractAllKeyValuesFromJson " + e.getMessage());
            }

        }

        return result;
    }

    /**
     * Get normalized key-value pairs from JSON.
     *
     * @param normalizeKey - should we normalize the key to lower case or not
     * @return key-value pairs from JSON object, keys normalized if requested
     */
    public HashMap<String, String> getAllStringsNormalized(boolean normalizeKey) {

        HashMap<String, String> map = new HashMap<String, String>();

        Iterator<?> keys = json.keys();

        while (keys.hasNext()) {
            String key = (String) keys.next();

            String value = null;
            try {
                // Values that getString rejects are skipped without logging.
                value = json.getString(key);
            } catch (Exception e) {
                //ignore
            }

            if (value != null) {
                if (normalizeKey && key != null) {
                    // Keys that differ only in case collapse to one entry, and the later one in
                    // iteration order wins.
                    key = key.toLowerCase();
                }
                map.put(key, value);
            }
        }

        return map;

    }

    /**
     * Loads default JSON object in to json object. Json Extractor designed for support only single
     * json object per context. Each single json object must be extracted and set as default json
     * object using this method before its values are read.
     *
     * @param data - JSON text
     * @param isJsonArray - whether data is a JSON array whose first element is loaded
     * @throws CspGeneralException if the data cannot be parsed
     */
    public void loadJson(String data, boolean isJsonArray) throws CspGeneralException {
        // Replaces the default object completely, discarding keys left over from an earlier load.
        try {
            if (isJsonArray) {
                JSONArray jsonarray = new JSONArray(data);
                // Only the first element is kept; later elements are ignored.
                json = jsonarray.getJSONObject(0);
            } else {
                json = new JSONObject(data);
            }
        } catch (Exception e) {
            throw new CspGeneralException(e.getMessage(), e.getMessage());
        }
    }

    public double getDouble(String key, boolean ismandatory, boolean ignoreCase)
            throws CspGeneralException {

        // Same rules as getLong: an absent or unparsable non-mandatory value gives 0.0.
        double intValue = 0;
        try {
            intValue = Double.valueOf(extractString(key, ismandatory, false, ignoreCase));
        } catch (NumberFormatException e) {
            if (ismandatory) {
                throw new CspGeneralException(e.getMessage(), e.getMessage());
            }
        } catch (Exception e) {
            throw new CspGeneralException(e.getMessage(), e.getMessage());
        }

        return intValue;
    }

    /**
     * Removes the key with exact case. Returns null, not "", when the key is absent, and only logs
     * errors.
     */
    public String removeString(final String key) {

        String value = null;
        try {
            Object removed = json.remove(key);
            if (removed != null) {
                value = removed.toString();
            }
        } catch (Exception e) {
            LogManager.info(TAG, "Exception in extractStringFromJSON " + e.getMessage());
        }
        return value;

    }

    /**
     * Return all non-normalized key-value pairs from JSON.
     *
     * @return key-value pairs in non-normalized form
     */
    public HashMap<String, String> getAllKeyValues() {

        return getAllStringsNormalized(false);
    }

    public HashMap<String, String> getStringMap(final String key, boolean ismandatory)
            throws CspGeneralException {
        return getTrimmedStringMap(key, ismandatory, false);
    }

    /**
     * Reads the JSON object stored under the key as a map of long values.
     */
    public HashMap<String, Long> getLongMap(final String key, boolean ismandatory)
            throws CspGeneralException {

        HashMap<String, Long> stringMap = new HashMap<String, Long>();
        try {
            // The nested value is expected as JSON object text. The key is removed from the
            // default object even when parsing fails.
            String valueStr = extractString(key, false, false, false);
            JSONObject jsonObj = new JSONObject(valueStr);
            if (jsonObj != null) {
                Iterator<?> i = jsonObj.keys();
                while (i.hasNext()) {
                    String kkey = (String) i.next();
                    String valueStrq = String.valueOf(jsonObj.get(kkey)).trim();
                    // A value that is not a whole number ends the loop, but entries read before it
                    // stay. For example, {"a":"1","b":"x"} gives {a=1} when a is read first.
                    long versionList = Long.valueOf(valueStrq).longValue();
                    stringMap.put(kkey, versionList);
                }
            }

        } catch (Exception e) {
            LogManager.info(TAG, "Exception in extractHashmapFromJSON " + e.getMessage());
        }

        // Mandatory only requires a non-empty result, so a partial map like the one above passes.
        if (ismandatory && (stringMap == null || stringMap.size() == 0)) {
            throw new CspGeneralException("Mandatory value extraction failed",
                    String.format("Value extraction for key %s in %s JSON failed", key,
                            json.toString()));
        }
        return stringMap;
    }

    public int getInt(String key, boolean ismandatory, boolean ignoreCase)
            throws CspGeneralException {

        int intValue = 0;
        try {
            // An absent or unparsable non-mandatory value gives 0. Text beyond int range, such as
            // "3000000000", also fails to parse and gives 0.
            intValue = Integer.valueOf(extractString(key, ismandatory, false, ignoreCase));
        } catch (NumberFormatException e) {
            if (ismandatory) {
                throw new CspGeneralException(e.getMessage(), e.getMessage());
            }
        } catch (Exception e) {
            throw new CspGeneralException(e.getMessage(), e.getMessage());
        }

        return intValue;
    }

    /**
     * Same result as getAllStringsNormalized(true): keys differing only in case collapse, and the
     * later one wins.
     */
    public HashMap<String, String> getLowerCaseKeyValues() {
        HashMap<String, String> result = new HashMap<String, String>();
        Iterator<?> keys = getJson().keys();

        while (keys.hasNext()) {
            String rawKey = (String) keys.next();
            String key = rawKey.toLowerCase();

            String value = null;
            try {
                value = getJson().getString(rawKey);
            } catch (Exception e) {
                //ignore
            }

            if (value != null) {
                result.put(key, value);
            }
        }

        return result;
    }

    /**
     * @return the json
     */
    public JSONObject getJson() {
        return json;
    }

    public boolean getBoolean(String key, boolean ismandatory, boolean ignoreCase)
            throws CspGeneralException {

        boolean isTrue = false;
        // Called outside the try, so a mandatory miss propagates as the original
        // CspGeneralException.
        String valueStr = extractString(key, ismandatory, false, ignoreCase);
        try {
            // Integer text counts as true only when positive: "1" is true, "0" and "-1" are false.
            int valInt = Integer.parseInt(valueStr);
            if (valInt > 0) {
                isTrue = true;
            }
        } catch (NumberFormatException e) {
            // Non-integer text is true only for "true" in any case. An absent key ("") and "yes"
            // are both false.
            isTrue = Boolean.parseBoolean(valueStr);
        } catch (Exception e) {
            throw new CspGeneralException(e.getMessage(), e.getMessage());
        }
        return isTrue;
    }

    /**
     * Parse substring to hashmap and trim leading and tailing white space.
     */
    public HashMap<String, String> getTrimmedStringMap(final String key, boolean ismandatory,
            boolean lowerKey)
            throws CspGeneralException {

        HashMap<String, String> stringMap = new HashMap<String, String>();
        try {
            // Read as non-mandatory because the mandatory check is applied to the resulting map
            // instead.
            String valueStr = extractString(key, false, false, false);
            JSONObject jsonObj = new JSONObject(valueStr);
            if (jsonObj != null) {
                Iterator<?> i = jsonObj.keys();
                while (i.hasNext()) {
                    String kkey = (String) i.next();
                    // Values are always trimmed. Keys are trimmed only when lowerKey is set, and
                    // are then lowercased too.
                    String valueStrq = String.valueOf(jsonObj.get(kkey)).trim();
                    if (lowerKey && kkey != null) {
                        kkey = kkey.toLowerCase().trim();
                    }
                    stringMap.put(kkey, valueStrq);
                }
            }

        } catch (Exception e) {
            LogManager.info(TAG, "Exception in extractHashmapFromJSON " + e.getMessage());
        }

        // Throws when the key is absent, its value is not an object, or the object is "{}".
        if (ismandatory && (stringMap == null || stringMap.size() == 0)) {
            throw new CspGeneralException("Mandatory value extraction failed",
                    String.format("Value extraction for key %s in %s JSON failed", key,
                            json.toString()));
        }

        return stringMap;
    }

}
