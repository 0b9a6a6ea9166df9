package com.zenrivio.csp.internal.base.device;

import com.zenrivio.csp.internal.base.json.JsonExtractor;
import com.zenrivio.csp.internal.base.logging.LogManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to handle data
 *
 */
public class DataUtils2 {
    private static final String tag = DataUtils2.class.getSimpleName();

    /**
     * Returns null for a null map, a missing key, a key mapped to null, or a map that throws on
     * the lookup (the exception is logged).
     */
    public static < K, V > V safeGet(Map<K, V> map, K key){
        V value = null;
        if(map != null)
        {
            try{
                if (map.containsKey(key)) {
                    value = map.get(key);
                }
            }
            catch (NullPointerException npe)
            {
                LogManager.error(tag,"NullPointerException at mapContains "+npe.getMessage());
            }
            catch (Exception e)
            {
                LogManager.error(tag,"Exception at mapContains "+e.getMessage());
            }
        }
        return value;
    }

    //Converts map to JSON String
    public static String mapToJson(HashMap<String,String> data){
        // A null map gives "{}". A key whose value is null is left out, since JSONObject.put
        // removes the name for a null value. A JSONException stops the loop, and the keys added so
        // far are returned.
        JSONObject json = new JSONObject();
        if(data != null)
        {
            try
            {
                Set<String> keySet = data.keySet();
                for(String keyName : keySet){
                    json.put(keyName, data.get(keyName));
                }
            }
            catch(JSONException jex){
                LogManager.error(tag,"Exception in mapsToJsonString "+jex.getMessage());
            }
            return json.toString();
        }
        return json.toString();
    }

    /**
     * Method to concatenate contents of a List<String> to a single String.
     *
     * @param arr
     *            : List of strings to be concatenated.
     * @param delimiter
     *            : String value to concatenate the given list of strings by.
     * @return String : Concatenated output of the List<String> contents based
     *         on {@code delimiter}
     */
    public static String joinList(List<String> arr, String delimiter) {
        // Expects a one-character delimiter. A delimiter follows every item and only the last
        // character is removed, e.g. ["a","b"] with "," gives "a,b". A null list throws.
        StringBuffer buffer = new StringBuffer();
        Iterator<String> iter = arr.iterator();
        while (iter.hasNext())
            buffer.append(iter.next() + delimiter);
        if (buffer.length() > 0)
            buffer.deleteCharAt(buffer.length() - 1);

        return buffer.toString();
    }

    /**
     * A null element is appended as the text "null"; a null array throws.
     */
    public static String concatStrings(String[] array) {
        StringBuilder builder = new StringBuilder();
        for (String s : array) {
            builder.append(s);
        }
        return builder.toString();
    }

    /**
     * separator is a regular expression, as in String.split, so "." or "|" need escaping, and
     * trailing empty items are dropped. Null or blank input gives an empty list. Any exception is
     * logged and the list stays empty.
     */
    public static ArrayList<String> stringToList(String concat,String separator){
        ArrayList<String> products =  new ArrayList<String>();

        try {
            if (concat == null || concat.trim().isEmpty()) {
                return products;
            }
            products.addAll(Arrays.asList(concat.split(separator)));
        } catch (Exception ex) {
            LogManager.error(tag,
                    String.format("Exception in stringToList(%s,%s) : %s",
                            concat,separator,ex.getMessage()));
        }
        return products;
    }

    /**
     * Takes a string and returns HashMap
     * @param jsonString
     */
    public static HashMap<String,String> jsonStringToMap(String jsonString) {
        // Returns null, not an empty map, when the JSON cannot be loaded.
        JsonExtractor jsonExt = null;
        HashMap<String, String> clientAttribsMap = null;
        try
        {
            jsonExt = new JsonExtractor();
            jsonExt.loadJson(jsonString, false);
            clientAttribsMap = jsonExt.getAllKeyValues();
        }
        catch(Exception ex)
        {
            LogManager.error(tag,"Exception in jsonStringToMap() : " + ex.getMessage());
        }
        return clientAttribsMap;
    }

    /**
     * Returns a merged map that contains the keys and values of both the supplied maps.
     * In case of duplicate keys, the ones in map2 will overwrite the ones from map1.
     */
    public static HashMap<String,String> mergeMaps(HashMap<String, String> map1,
                                                   HashMap<String, String> map2) {
        return mergeMapsTrackingChanges(map1, map2, false, null);
    }

    /**
     * Extends (@see mergeMaps) to track key changes between two maps.
     *
     * @param keysChanged when trackChangeFlag is set, populated with the keys of map2
     *                    that are new or have a different value.
     */
    public static HashMap<String,String> mergeMapsTrackingChanges(HashMap<String, String> map1,
                                                                  HashMap<String, String> map2,
                                                                  boolean trackChangeFlag,
                                                                  ArrayList<String> keysChanged) {

        HashMap<String,String> mergedMap = new HashMap<String,String>();
        // Both maps must be non-null. map2 entries are put last, so they win on duplicate keys.
        Iterator<Map.Entry<String,String>> it1 = map1.entrySet().iterator();
        Iterator<Map.Entry<String,String>> it2 = map2.entrySet().iterator();
        Map.Entry<String, String> pairs;
        while (it1.hasNext()) {
            pairs=it1.next();
            mergedMap.put(pairs.getKey(), pairs.getValue());

        }
        while (it2.hasNext()) {
            pairs=it2.next();

            //Perform tracking if only trackChangeFlag is set
            if (trackChangeFlag) {
                // Values are compared ignoring case, so a case-only change is not listed, although
                // the merged map still takes map2's value. Example: map1 {a=X} and map2 {a=x, b=1}
                // list only b. A null value in map1 counts as new. keysChanged must be non-null
                // when tracking.
                String value = map1.get(pairs.getKey());
                if (value != null) {
                    if (!value.equalsIgnoreCase(map2.get(pairs.getKey()))) {
                        keysChanged.add(pairs.getKey());
                    }
                } else {
                    keysChanged.add(pairs.getKey());
                }
            }
            mergedMap.put(pairs.getKey(), pairs.getValue());
        }
        return mergedMap;
    }

    /**
     * False for an empty key list; stops at the first match.
     */
    public static boolean containsAnyKey(HashMap<String, Boolean> map, ArrayList<String> keys){
        boolean containsAnyKey = false;
        for(int i = 0;i<keys.size();i++){
            if (map.containsKey(keys.get(i))){
                containsAnyKey = true;
                break;
            }
        }
        return containsAnyKey;
    }


    /**
     * A null map counts as having an empty value; an empty map does not. Whitespace-only values
     * count as empty, but whitespace-only keys do not.
     */
    public static boolean hasEmptyValue(Map<String,String> map){
        if(map != null){
            for (String key : map.keySet()) {
                if(key == null || key.isEmpty())
                    return true;

                String value = map.get(key);

                if(value == null || value.trim().isEmpty())
                    return true;
            }
        }
        else {
            return true;
        }
        return false;
    }

    /**
     * Splits the string based on the delimiter and returns one with key as them
     * @param concat
     * @param separator
     */
    public static HashMap<String, Boolean> stringToBooleanMap(String concat, String separator) {
        // Returns null, not an empty map, for null or empty input. separator is a regular
        // expression, and every value is true.
        if (concat == null || concat.isEmpty()) return null;
        HashMap<String, Boolean> output = new HashMap<String, Boolean>();
        String[] keys = concat.split(separator);
        for(int i = 0; i < keys.length; ++i) {
            output.put(keys[i], true);
        }
        return output;
    }

    /**
     * Whitespace-only text counts as non-blank here.
     */
    public static boolean isNonBlank(String str){
        return hasText(str);
    }

    /**
     * Gives -1 for null, empty, non-numeric or out-of-range text, so a literal "-1" cannot be told
     * apart from a failure.
     */
    public static int parseIntOrDefault(String str)
    {
        try {
            if (str == null || str.isEmpty())
                return -1;
            else
                return Integer.valueOf(str);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Null or empty input is returned as the same instance. Keys differing only in case collapse
     * to one entry, and which value survives depends on HashMap iteration order. toLowerCase uses
     * the default locale.
     */
    public static HashMap toLowerCaseKeys(HashMap<String, String> inputMap)
    {
        //Get a new map with lowercase key values
        if(inputMap==null || inputMap.size()==0)
        {
            return inputMap;
        }

        HashMap lowerCaseMap = new HashMap();
        for(Map.Entry<String,String> entry:inputMap.entrySet())
        {
            if(entry.getKey()==null)
                lowerCaseMap.put(entry.getKey(),entry.getValue());
            else
                lowerCaseMap.put(entry.getKey().toLowerCase(),entry.getValue());
        }
        return lowerCaseMap;
    }

    public static boolean hasText(String str) {
        return (str != null && !str.isEmpty());
    }

    /**
     * Keys are compared ignoring case and values exactly. Null and empty maps count as equal to
     * each other.
     */
    public static boolean mapsEqual(HashMap<String, String> aMap,
                                    HashMap<String, String> anotherMap) {
        //Return true for empty maps
        if ( (aMap==null || aMap.size()==0) && (anotherMap==null || anotherMap.size()==0))
            return true;

        //A null map only equals an empty one
        if (aMap==null || anotherMap==null)
            return false;

        //Check if size of both maps is different
        if (aMap.size()!=anotherMap.size())
            return false;

        //Compare the keys
        HashMap lowerCaseAMap = toLowerCaseKeys(aMap);
        HashMap lowerCaseAnotherMap = toLowerCaseKeys(anotherMap);

        Set<Map.Entry<String, String>> lowerCaseAMapSet = lowerCaseAMap.entrySet();
        for (Map.Entry<String, String> entrySet : lowerCaseAMapSet) {
            if (!lowerCaseAnotherMap.containsKey(entrySet.getKey())) return false;
            String value1 = entrySet.getValue();
            String value2 = (String)lowerCaseAnotherMap.get(entrySet.getKey());
            if (value1 == null) {
                if (value2 != null)
                    return false;
            }
            else if (!value1.equals(value2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gets the total length of all non-null keys and values in the map
     *
     * @param inputMap
     */
    public static long getTotalLength(HashMap<String,String> inputMap) {
        // Sums the character lengths of keys and values, counting nulls as 0, e.g. {"ab"="cde",
        // "x"=null} gives 6.
        long totalLength = 0;
        if (inputMap==null || inputMap.size()==0)
            return totalLength;

        Set<String> keySet = inputMap.keySet();
        String keyStr = null;
        String valStr = null;
        for(String key : keySet) {
            keyStr = null;
            valStr = null;
            keyStr = key;
            valStr = inputMap.get(key);
            if (keyStr!=null)
                totalLength=totalLength+keyStr.length();
            if (valStr!=null)
                totalLength=totalLength+valStr.length();
        }
        return totalLength;
    }
}
