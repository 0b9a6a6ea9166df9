/*
 * Immutable holder for registration inputs, with static format checks and a conversion to the JSON
 * payload for registration. Its PIN and DEFAULT_EMAIL_ADDRESS keys are the same ones
 * BackgroundRegistrationImpl.register reads. toJsonObject also reads a configuration pair to fill
 * PACKAGE_ID, and it writes an activation code or a serial key, but never both.
 */
package com.zenrivio.oobe;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Credential {
	private final String email;
	private final String password;
	private final String phoneNumber;
	private final String pin;
	private final String activationCode;
	private final String serialKey;

	public Credential(String email, String password, String phoneNumber,
			String pin, String activationCode, String serialKey) {
		this.email = email;
		this.password = password;
		this.phoneNumber = phoneNumber;
		this.pin = pin;
		this.activationCode = activationCode;
		this.serialKey = serialKey;
	}

	public static boolean isValidPin(String pin) {
		// Only exactly six ASCII digits pass: "123456" is valid, while "12345", "1234567" and null
		// are not.
		return pin != null ? pin.matches("^\\d{6}$") : false;
	}

	public static boolean isValidEmail(String email) {
		boolean validEmail = false;
		if (email != null) {
			// The length cap is checked before the regex, so a null address or one over 49
			// characters is rejected without matching.
			if (email.length() <= 49) { // If email address is greater than 49 chars then False
			String pattern = "^[a-zA-Z0-9_/']+([\\.\\'-][\\..\\'-]?\\w+)*(\\-)?@\\w+([\\.\\'-]?\\w+)*\\.(\\w{2}|(com|net|org|edu|int|mil|gov|arpa|biz|aero|name|coop|info|pro|museum|mobi|asia|jobs|cat))$";
			Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
			Matcher matcher = p.matcher(email);
			validEmail = matcher.matches();
			}
		}
		
		return validEmail;
	}

	public static boolean isValidPassword(String password) {
		// Requires 8 to 32 ASCII letters and digits, with at least one of each: "abc12345" passes,
		// while "abcdefgh" (no digit) and "abc1234!" (a symbol) fail.
		String allowedPtrn = "^(?=.*[a-zA-Z])(?=.*[0-9])(?!.*[^0-9a-zA-Z]).{8,32}$";
		return password != null ? password.matches(allowedPtrn) : false;
	}

	public String getEmail() {
		return email;
	}

	public JSONObject toJsonObject(Context context) {
		JSONObject json = new JSONObject();
		try {
			// The leading plus is dropped, so "+15551234567" becomes "15551234567". With Android's
			// org.json, putting a null value removes the key, so null fields are left out.
			if (phoneNumber != null && phoneNumber.startsWith("+")) {
				json.put("PHONE_NUMBER", phoneNumber.substring(1));
			} else {
				json.put("PHONE_NUMBER", phoneNumber);
			}
			json.put("PIN", getPin());
			json.put("DEFAULT_EMAIL_ADDRESS", getEmail());
			ConfigManager configManager = ConfigManager.getInstance(context);

			String affidandskuPair = null;
			// Any failure while reading the configuration is logged and treated as no value, which
			// leads to an empty PACKAGE_ID below.
			try{
			    affidandskuPair = configManager.getConfig(ConfigManager.Configuration.AFFID_SKU_PAIR).getValue();
			}catch(Exception e){
			    Log2.error(TAG, "Failed to get AFFID_SKU_PAIR", e);
			}
			
			
			json.put("MCAFEE_ACCOUNT_PASSWORD", getPassword());

			// An activation code takes precedence, and the serial key is written only when no
			// activation code is present.
			if (!TextUtils.isEmpty(activationCode)){
			    json.put("ACTIVATION_CODE", activationCode);
			} else if (!TextUtils.isEmpty(serialKey)){
			    json.put("SERIAL_KEY", serialKey);
			}

        if (!TextUtils.isEmpty(affidandskuPair)) {

          // The second comma-separated element becomes PACKAGE_ID: "a,b" gives "b", and a value
          // with no comma gives "".
          String[] afidpair = affidandskuPair.split(",");
          if (afidpair != null && afidpair.length >= 2) {
            json.put("PACKAGE_ID", afidpair[1]);
          } else {
            json.put("PACKAGE_ID", "");
          }
        } else {
          json.put("PACKAGE_ID", "");
        }

		} catch (JSONException e) {
			// A failure partway leaves the object holding only the keys put before the error, and
			// it is still returned.
			Log2.error(TAG, "Failed to convert Credential object to JSON representation", e);
		}

		return json;
	}

	public String getPassword() {
		return password;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getPin() {
		return pin;
	}

	public String getActivationCode() {
		return activationCode;
	}

	public String getSerialKey() {
		return serialKey;
	}

	@Override
	public String toString() {
		// Password and PIN are masked here, while the email and phone number are printed as they
		// are.
		return "email: " + email + " password: ***" + " phone number: " + phoneNumber
				+ " pin: ***";
	}

	/** Tag name used for loggin information */
	private static final String TAG = "Credential";
}
