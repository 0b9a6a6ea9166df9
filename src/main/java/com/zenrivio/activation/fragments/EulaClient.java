/*
 * Fetches the current EULA and privacy policy versions and links from a configured server, stores
 * the versions in StateManager and keeps the links in this instance. fetchLegalDocuments posts an
 * encrypted payload, decrypts the reply and hands it to parseLegalJson. If either link is still
 * empty afterwards, both fall back to culture-specific pages on the login server, so the getters
 * are meaningful only after that call.
 */
package com.zenrivio.activation.fragments;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.provider.ProviderLocator;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.EulaTracker;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EulaClient {
	private Context appContext;
	private String privacyPolicyUrl;
	private String eulaUrl;

	public EulaClient(Context context) {
		appContext = context.getApplicationContext();
	}

	/**
	 * Joins base login URL, /eula.aspx and ?culture=, so a base of X with culture en-US gives
	 * X/eula.aspx?culture=en-US.
	 */
	public static String getDefaultEulaUrl(Context context) {
		String fixedUrl = "/eula.aspx";
		ConfigManager cm = ConfigManager.getInstance(context);
		String baseUrl = cm.getStringConfig(ConfigManager.Configuration.SERVER_LOGIN_URL);
		String cultureStr = "?culture=" + getCulture(context);
		String eulaUrl = baseUrl + fixedUrl + cultureStr;
		return eulaUrl;
	}

	/**
	 * Expects an array of Key/Value pairs whose Value is itself a JSON string. A Key containing
	 * EULA or PRIVACYPOLICY selects which version is stored and which field gets the link. The
	 * field named privacyPolicyUrl receives the EULA link and eulaUrl the privacy link, which
	 * matches the crossed getters below. Lookups whose results are discarded still throw
	 * JSONException when LegalContent, LegalError or LegalGlossary is missing, and that stops the
	 * loop.
	 */
	private void parseLegalJson(String jsonData) throws JSONException {
		JSONArray array = new JSONArray(jsonData);
		String legalType, legalContent, legalVersion;
		for (int i = 0; i < array.length(); i++) {
			JSONObject c = array.getJSONObject(i);
			legalType = c.getString("Key");
			legalContent = c.getString("Value");
			JSONObject nestedObj = new JSONObject(legalContent);
			nestedObj.getString("LegalContent");
			legalVersion = nestedObj.getString("LegalVersion");
			if (legalType.contains("EULA")) {
				StateManager.getInstance(appContext).setEulaVersion(legalVersion);
			} else if (legalType.contains("PRIVACYPOLICY")) {
				StateManager.getInstance(appContext).setPrivacyVersion(legalVersion);
			}
			JSONArray urlArray = nestedObj.getJSONArray("LegalUrl");
			// With several LegalUrl entries, the last Value wins.
			for (int j = 0; j < urlArray.length(); j++) {
				JSONObject b = urlArray.getJSONObject(j);
				b.getString("Key");
				String value = b.getString("Value");
				if (legalType.contains("EULA")) {
					privacyPolicyUrl = value;
				} else if (legalType.contains("PRIVACYPOLICY")) {
					eulaUrl = value;
				}
			}
			nestedObj.getString("LegalError");
			nestedObj.getString("LegalGlossary");
		}
	}

	public static String getDefaultPrivacyPolicyUrl(Context context) {
		String fixedUrl = "/privacy-policy.aspx";
		ConfigManager cm = ConfigManager.getInstance(context);
		String baseUrl = cm.getStringConfig(ConfigManager.Configuration.SERVER_LOGIN_URL);
		String cultureStr = "?culture=" + getCulture(context);
		String PolicyUrl = baseUrl + fixedUrl + cultureStr;
		return PolicyUrl;
	}

	/**
	 * Falls back to en-US when the product provider has no culture value.
	 */
	private static final String getCulture(Context context) {
		return ProviderLocator.getProductProvider(context).getOrDefault("culture", "en-US");
	}

	public String getEulaUrl() {
		return privacyPolicyUrl;
	}

	public String getPrivacyPolicyUrl() {
		return eulaUrl;
	}

	public void fetchLegalDocuments(EulaTracker eulaTracker) {
		try {
			String eulaPayload = eulaTracker.encrypt(eulaTracker.buildLegalTypesPayload().toString());
			String androidDeviceID = eulaTracker.getDeviceId();
			// The Authorization value is the encrypted device ID joined to the current time in
			// milliseconds with a dollar sign.
			String authentication = eulaTracker.encrypt(androidDeviceID + "$" + System.currentTimeMillis());
			
			final String urlString = ConfigManager.getInstance(appContext).getStringConfig(ConfigManager.Configuration.EULA_VERSION_SERVER_URL) 
			        + "1";
			if (Log2.isLoggable("EulaClient", Log.DEBUG)) {
				Log2.debug("EulaClient", "eula: " + eulaPayload + "anroidDeviceID: " + androidDeviceID + "URL: " + urlString);
			}

			HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Authorization", authentication);
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setConnectTimeout(15000);
			connection.setDoOutput(true);
			connection.connect();
			// This part for POST
			OutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
			outputStream.write(eulaPayload.toString().getBytes("UTF-8"));
			outputStream.flush();
			// The body is read and decrypted before the status code is checked; a non-200 reply is
			// then ignored.
			String response = eulaTracker.readResponse(connection);
			response = eulaTracker.decrypt(response);

			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				if (Log2.isLoggable("EulaClient", Log.DEBUG)) {
					Log2.debug("EulaClient", "success" + response);
				}
				if (!TextUtils.isEmpty(response)) {
					parseLegalJson(response);
				}
			}
		} catch (Exception e) {
		}
		// Reached after success or after any exception above. Replacing both links when either one
		// is empty keeps the pair from mixing a server link with a default one.
		if (TextUtils.isEmpty(privacyPolicyUrl) || TextUtils.isEmpty(eulaUrl)) {
			privacyPolicyUrl = getDefaultEulaUrl(appContext);
			eulaUrl = getDefaultPrivacyPolicyUrl(appContext);
		}

	}

}
