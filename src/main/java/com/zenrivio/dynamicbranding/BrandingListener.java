package com.zenrivio.dynamicbranding;

import java.util.Map;

import org.json.JSONObject;

/**
 * Told of what a branding download brings: the branding id, the settings it carries (with the
 * values they replace in undo) and the request it sends.
 */
public interface BrandingListener {
    void onBrandingIdChanged(String bid);

    void onProvision(JSONObject jo, JSONObject undo);

    void onConfiguration(JSONObject jo, JSONObject undo);

    void onGeneralInfo(JSONObject jo, JSONObject undo);

    void onRequestHeaders(Map<String, String> headers);

    void onRequestParams(Map<String, Object> params);

    void onHeadersChanged(Map<String, String> headers);

    void onParamsChanged(Map<String, Object> params);

    void onBrandingError(String message);

    void onDirectoryLoaded(String dir);
}
