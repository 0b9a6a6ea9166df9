/*
 * Reads values out of a JSON text by a dot-separated key path, and checks whether a value is
 * itself JSON. The constructor keeps the raw text and also loads it into a JsonExtractor,
 * discarding any load error. getValueByPath parses the kept text again on every call.
 * getRequiredString builds on it and rejects values that isJsonValue recognises as an object or
 * array.
 */
package com.zenrivio.csp.internal.base.json2;

import com.zenrivio.csp.common.api.exception.CspInvalidInputException;
import com.zenrivio.csp.common.api.exception.CspJsonException;
import com.zenrivio.csp.internal.base.json.JsonExtractor;
import com.zenrivio.csp.internal.base.logging.LogManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonLookup {
	
	String json;
	String tag;
	JsonExtractor parser;
	
	public JsonLookup(String json, String tag) {
		this.json = json;
		this.tag = tag;
		parser = new JsonExtractor();
		try{
			// Load failures are swallowed, so construction succeeds even for malformed text; the
			// error only shows up when getValueByPath parses the text again.
			parser.loadJson(json, false);
		}catch(Exception exception){
			// invalid json is ignored here
		}
	}
/* Used mainly to get Object for the specified key in input string */
	public String getValueByPath(String key) throws CspInvalidInputException, CspJsonException {
		String value = null;
		if(key == null || key.isEmpty()) {
			throw new CspInvalidInputException("Enter valid key", "key should not be empty/null, enter valid key");
		}
		// A path such as a.b.c splits into three segments; a single segment is looked up directly
		// on the root object.
		String[] keyArray = key.split("\\.");
		int length = keyArray.length;
		if(length <= 1) {
			try{
				JSONObject root =  new JSONObject(json);
				if(root.has(key)) {
					// remove acts on the freshly parsed local object, so the kept text is
					// unchanged and later calls still find the key.
					Object tempObject = root.remove(key);
					if(tempObject != null)
						value = tempObject.toString();
				} else {
					throw new CspJsonException("Key not present in Json", "Key not present in Json");
				}
			} catch (JSONException exception) {
				throw new CspJsonException("JSONException in getStringValue", "JSONException in getStringValue");
			}
		} else {
			try{
				JSONObject jsonObject = new JSONObject(json);
				// Each pass descends into segment i and reads segment i+1, overwriting value, so
				// for a.b.c the first pass yields the text of b and the second the text of c,
				// which is returned. A missing intermediate object makes getJSONObject throw,
				// which is reported as CspJsonException; a missing final key throws
				// CspInvalidInputException, which the JSONException catch does not intercept.
				for(int i=0;i<length-1;i++) {
					jsonObject = jsonObject.getJSONObject(keyArray[i]);
					if(jsonObject.has(keyArray[i+1])) {
						value = jsonObject.get(keyArray[i+1]).toString();
					} else {
						throw new CspInvalidInputException("Key not present in Json", "Key not present in Json");
					}
				}
			} catch (JSONException exception) {
				LogManager.error("CspJsonLookup", "JSONException in getStringValue"); 
				throw new CspJsonException("JSONException in getStringValue", "JSONException in getStringValue");
			}
		}
		return value;
	}
/* Used mainly to get string value from string in the specified key */
	public String getRequiredString(String key) throws CspInvalidInputException, CspJsonException {
		
		if( key == null || key.isEmpty()) {
			throw new CspInvalidInputException("Enter valid key", "key should not be empty/null, enter valid key");
		}
		String value = getValueByPath(key);
		// Numbers and booleans come back as text such as 5 or true and pass; values that parse as
		// an object or array are rejected.
		if(value==null || isJsonValue(value)) {
			throw new CspInvalidInputException("Not a String", "Value is not a String");
		}
		return value;
	}
	
	/* To know whether the value is json or not */
	public boolean isJsonValue(String value) {
		// Tries an object first, then an array; anything that parses as neither, including plain
		// text, counts as not JSON.
		try{
			@SuppressWarnings("unused")
			JSONObject json = new JSONObject(value);
			return true;
		}catch(JSONException exp){
			try {
				@SuppressWarnings("unused")
				JSONArray jarray = new JSONArray(value);
				return true;
			} catch (JSONException exp1) {
				return false;
			}
		}
	}


}
