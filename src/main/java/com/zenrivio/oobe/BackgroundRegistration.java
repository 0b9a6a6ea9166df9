/*
 * Builds a device registration request, sends it to the activation server and turns the reply into
 * a ResultCode, storing the returned activation data on success. startRegistration fills a JSON
 * object with device, locale, network and branding fields, overlays the caller's keys, and hands
 * it to executeRequest. executeRequest escapes the request, derives an authcontext query value
 * from it, posts it and passes any reply to parseServerResponse. The parser cuts out the JSON
 * object, classifies it through getServerResponseResultCode and, only on success, calls
 * storeActivationData to save subscription, key, sequence, account and PIN data and broadcast
 * activation completion. Building the request also generates and stores a new master PIN.
 */
package com.zenrivio.oobe;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.activation.ActivationWebPage;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.dynamicbranding.DynamicBrandingConfig;
import com.zenrivio.mobile.web.challenge.ChallengeBuilder;
import com.zenrivio.mobile.web.config.AuthConfig;
import com.zenrivio.oobe.BackgroundRegistrationError.ResultCode;
import com.zenrivio.oobe.storage.OobeSettings;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.telephony.TelephonyInfo;
import com.zenrivio.utils.NumberParser;
import com.zenrivio.utils.PINUtils;
import com.zenrivio.utils.UrlPathUtils;
import com.zenrivio.wsstorage.OemBrandingStore;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.core.CountdownTicker;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.DeviceInfo;
import com.ixsarix.utils.QuaveVexIntents;

import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs background registration against the activation server and stores
 * the activation data returned by the server.
 */
final class BackgroundRegistration {


    /** Tag name for logging. */
    private static String TAG = "BackgroundActivationState";

    /** pointer for context. */
    private Context context;
    
    /** pointer for regStorage. */
    private RegPolicyManager registrationStorage;
    
    private CountdownTicker activationTimer;
    
	/**
	 * Outcome of the most recent executeRequest call, written there and returned to
	 * startRegistration.
	 */
	private ResultCode resultCode;

    /**
     * Constructor.
     * 
     * @param context application context.
     */
	public BackgroundRegistration(Context context) {
        this.context = context.getApplicationContext();
        registrationStorage = RegPolicyManager
                .getInstance(context);
    }
	
	
	/**
	 * Precondition: lServerResponse has non-null entry as application checks for same
	 * This method handles the response received from the server
	 * @return result of parsing and storing the response
    */
	private ResultCode handleServerResponse(Context aContext, String lServerResponse) {
		final ResultCode lResultCodes = ResultCode.SUCCESS;

		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "handleServerResponse called");
		}

		ResultCode lResult = parseServerResponse(lServerResponse); // save data
		return lResult;
	}

	/**
	 * parseServerResponse to check success or fail API call And extract out the required
	 * data to store
	 * 
	 * @param lServerResponse
	 *            response string sent by the server, containing JSON reg data
	 */
	private ResultCode parseServerResponse(String lServerResponse) {
		ResultCode lResultCodes = ResultCode.UNKNOWN;
		try {
			// Cuts from the first "{" to the last "}", so text around the object is dropped, e.g.
			// cb({"SUCCESS":"1"}) becomes {"SUCCESS":"1"}; a missing brace makes the substring or
			// the JSON parse throw, and the catch returns UNKNOWN.
			int lStartObjIndex = lServerResponse.indexOf("{");
			int lEndObjIndex = lServerResponse.lastIndexOf("}");
			String lData = lServerResponse.substring(lStartObjIndex, lEndObjIndex + 1).trim();
			// Removes every backslash, including any that escape quotes inside string values,
			// before parsing.
			String lDataReplaceSlash = lData.replaceAll("\\\\", "");

			if (Log2.isLoggable(TAG, Log.INFO)) {
				Log2.info(TAG, "After lData length = " + lDataReplaceSlash.length());
			}

			JSONObject lServerResponseJSONObject = new JSONObject(lDataReplaceSlash);

			Log2.info(TAG, "Callback with no error");

			lResultCodes = getServerResponseResultCode(lServerResponseJSONObject);

			if (Log2.isLoggable(TAG, Log.INFO)) {
				Log2.info(TAG, "getServerResponseResultCode lResultCodes = " + lResultCodes);
			}

			// Store the data for success case and notify
			// the activation completion
			if (ResultCode.SUCCESS == lResultCodes) {
				lResultCodes = storeActivationData(lServerResponseJSONObject);
			}
		} catch (Exception e) {
			lResultCodes = ResultCode.UNKNOWN;
			Log2.warn(TAG, "parseServerResponse: ", e);
		}

		return lResultCodes;
	}
	/**
	 * Method to encrypt the data
	 * 
	 * @param aData
	 *            The data to encrypt
	 * @param aUrl
	 *            The url
	 * @return the encrypted data
	 */
	private String getEncryptedData(String aData, String aUrl) {
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "getEncryptedData aUrl: " + aUrl);
		}

		String lPath = null;

		// For a malformed or null URL the error is only logged and lPath stays null, and that null
		// is still passed to AuthConfig.create.
		try {
			lPath = UrlPathUtils.extractPath(aUrl);
		} catch (MalformedURLException e) {
			Log2.error(TAG, "URL is mailformed");
		} catch (IllegalArgumentException e) {
			Log2.error(TAG, "URL is null");
		}

		AuthConfig lAuthConfig = AuthConfig.create(context, lPath,
				ActivationWebPage.AUTH_APP_CODE, ActivationWebPage.AUTH_RELEASE_VERSION);

		// The payload built here from the request text is what executeRequest appends as the
		// authcontext query value.
		String lEncryptedData = ChallengeBuilder.buildPayload(aData,
				context, lAuthConfig);

		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "getEncryptedData encrypted data:"
					+ lEncryptedData);
		}

		return lEncryptedData;
	}
	/**
	 * populate reg data
	 * 
	 * @param aJsonRegData
	 *            json reg data
	 * @return json object populated request data.
	 */
	private JSONObject buildRegistrationData(JSONObject aJsonRegData) {

	    // Every field is put into the passed object, which is also returned; an exception in the
	    // outer try stops filling at that point, but the fields already added are still returned.
	    ConfigManager lConfMgr = ConfigManager.getInstance(context);
        RegPolicyManager lRegMgr = RegPolicyManager.getInstance(context);

		try {
			aJsonRegData.put("PLATFORM",
					"ANDROID");

			aJsonRegData.put("OS_VERSION",
					CommonPhoneUtils.getOsVersion());

			aJsonRegData.put("APP_VERSION",
					CommonPhoneUtils.getAppVersion(context));

			// Campaign and origin country have their own try, so a failure reading the referrer
			// storage skips them without stopping the remaining fields.
			try {
			  StorageManagerDelegate manager = new StorageManagerDelegate(context);

                    EditableStorage vulnerableStorage = (EditableStorage) manager.getStorage("branding.referrer");
			    String lCampaignName = vulnerableStorage.getString(
	                    "campaign_name", "");

	            if (Log2.isLoggable(TAG, Log.DEBUG)) {
	                Log2.debug(TAG, "Campaign name from GA: " + lCampaignName);
	            }

	            // A blank or whitespace-only campaign name falls back to "MMS"; otherwise the
	            // untrimmed name is sent.
	            if (!TextUtils.isEmpty(lCampaignName.trim())) {
	                aJsonRegData.put("CAMPAIGN",
	                        lCampaignName);
	            } else {
	                aJsonRegData.put("CAMPAIGN",
                            "MMS");

	            }

	            // Origin country comes from config first, then from the SIM operator country, then
	            // from the network operator country only when not roaming; if all are empty the
	            // key is sent as JSON null.
	            String countryCode = lConfMgr
	                    .getStringConfig(ConfigManager.Configuration.ORIGIN_COUNTRY);
	            if (TextUtils.isEmpty(countryCode)) {
	                countryCode = TelephonyInfo.getValue(context, "sim_op_conuntry");
	                if (TextUtils.isEmpty(countryCode)) { // SIM field not available
	                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	                    if (!tm.isNetworkRoaming()) {
	                        countryCode = TelephonyInfo.getValue(context, "net_op_conuntry");
	                    }
	                }
	            }
	            aJsonRegData.put("ORIGIN_COUNTRY",
	                    TextUtils.isEmpty(countryCode) ? JSONObject.NULL : countryCode);


			} catch (Exception e) {
				Log2.debug(TAG, "Exception in getting campaign name from GA.");
			}

			// Sent as the string "2" for a tablet and "1" otherwise.
			aJsonRegData.put("DEVICE_TYPE", Integer
					.toString(lRegMgr.isTablet() ? 2 : 1));

			aJsonRegData.put("MODEL_CODE",
					lConfMgr.getModelCode());

			// PHONE_TYPE_GSM is sent as a boolean, while HAS_TELEPHONY below is sent as the string
			// "true" or "false".
			aJsonRegData.put("PHONE_TYPE_GSM",
					"GSM".equalsIgnoreCase(CommonPhoneUtils
							.getPhoneType(context)));

            aJsonRegData.put("HAS_TELEPHONY",
                    CommonPhoneUtils.hasTelephony(context) ? "true"
                            : "false");

			aJsonRegData.put("MODEL_NAME",
					DeviceInfo.getModelName());

			String affSku = lConfMgr.getConfigEntry(ConfigManager.Configuration.AFFID_SKU_PAIR_UNIFIED).getValue();
			// The literal text "null", in any case, is treated like a missing value and gives an
			// empty PACKAGE_ID.
			if (affSku != null && !affSku.equalsIgnoreCase("null")) {
				// Takes the text between the first and second comma, e.g. "A,B,C" gives "B". If
				// there is no second comma, the text up to the end is taken.
				String packageName = affSku.substring(affSku.indexOf(",") + 1);
				int packageEnd = packageName.indexOf(",");
				aJsonRegData.put("PACKAGE_ID", packageEnd >= 0 ? packageName
						.substring(0, packageEnd) : packageName);
			} else {
				aJsonRegData.put("PACKAGE_ID", "");
			}

			String countryCodeForSet = null;
			// This is the default locale's region, a different variable from the origin country
			// above; it is reused for DEFAULT_LOCALE and COUNTRY_CODE.
			String countryCode = Locale.getDefault().getCountry();

			boolean force_lang_and_branding = lConfMgr.getBooleanConfig(ConfigManager.Configuration.FORCE_LANG_AND_BRANDING);
			// When forced, LOCALE is the configured forced locale; otherwise language and region
			// are joined by a hyphen, e.g. "en" and "US" give "en-US", or just "en" when the
			// region is empty.
			if (force_lang_and_branding) {
				countryCodeForSet = lConfMgr.getForcedLocale();
			} else {
				String lang = Locale.getDefault().getLanguage();
				if (countryCode.length() > 0) {
					countryCodeForSet = lang + "-" + countryCode;
				} else {
					countryCodeForSet = lang;
				}
			}

			if (Log2.isLoggable(TAG, Log.DEBUG)) {
				Log2.debug(TAG, "FORCE_LANG_AND_BRANDING is true: " + countryCodeForSet);
			}

			aJsonRegData.put("LOCALE", countryCodeForSet);

			// DEFAULT_LOCALE is always built from the default locale in the same way, so it can
			// differ from LOCALE only when the forced setting is on.
			countryCodeForSet = Locale.getDefault().getLanguage();
			if (countryCode.length() > 0) {
				countryCodeForSet = countryCodeForSet + "-" + countryCode;
			}

			aJsonRegData.put("DEFAULT_LOCALE", countryCodeForSet);


			aJsonRegData.put("HARDWARE_ID", CommonPhoneUtils.getHardwareId(context));

			aJsonRegData.put("IMSI", CommonPhoneUtils.getImsi(context));

			String brandingId = (new DynamicBrandingConfig(context)).getBrandingId();
			// The dynamic branding id is preferred and the OEM id is used only when it is empty;
			// either is sent only if it is longer than two characters.
			if(TextUtils.isEmpty(brandingId))
				brandingId = OemBrandingStore.getOemBrandingId(context);

			if(brandingId != null && brandingId.length() > 2)
				aJsonRegData.put("BRANDING_ID", brandingId);

			aJsonRegData.put("MOBILE_COUNTRY_CODE", CommonPhoneUtils.getMobileCountryCode(context));

			aJsonRegData.put("MOBILE_NETWORK_CODE",
					CommonPhoneUtils.getMobileNetworkCode(context));

			aJsonRegData.put("COUNTRY_CODE",
					countryCode);
			aJsonRegData.put("MMS_PACKAGE_EXISTS", RegistrationUtils.hasOtherSuiteInstalled(context));


			aJsonRegData.put("ACTUAL_START_DATE",
					"");

			// who is our carrier
			final String operatorName = CommonPhoneUtils.getOperatorName(context);
			// Operator and network names of two characters or fewer are left out.
			if (!TextUtils.isEmpty(operatorName) && operatorName.length() > 2)
				aJsonRegData.put("OPERATOR_NAME",
						operatorName);

			// what is our network (in case we roam, we could be connected to
			// another carrier)
			final String networkName = CommonPhoneUtils.getNetworkName(context);
			if (!TextUtils.isEmpty(networkName) && networkName.length() > 2)
				aJsonRegData.put("NETWORK_NAME",
						networkName);


			// add master pin key
			String lMasterPin = PINUtils.generatePin();
			// A new master PIN is generated on every build and stored before the request is sent,
			// so it is kept even if the request later fails.
			aJsonRegData.put("MASTER_PIN", lMasterPin);

			lRegMgr.setMasterPin(lMasterPin);

			aJsonRegData.put("INSTALL_ID", lRegMgr.getBrandingIid());
			// force_tablet is read from the same referrer storage and sent as the string "true" or
			// "false"; a read failure only skips this key.
			try {

			    StorageManagerDelegate manager = new StorageManagerDelegate(context);

			       EditableStorage vulnerableStorage = (EditableStorage) manager.getStorage("branding.referrer");

			    boolean lIsForceTablet = vulnerableStorage.getBoolean(
					"force_tablet", false);
			    aJsonRegData.put("FORCE_TABLET", String.valueOf(lIsForceTablet));

			} catch (Exception e) {
				Log2.warn(TAG, "Input FORCE_TABLET JSON Data", e);
			}
			aJsonRegData.put("USE_EXPANDED_KEY_ID", true);
		} catch (Exception e) {
			Log2.error(TAG, "Exception is creating JSON Data", e);
		}

		return aJsonRegData;

	}
	/**
	 * execute the request, synchronously.
	 * 
	 * @param aJSONReqData
	 *            json reg data
	 * @return ResultCode status for the activation
	 */
	private ResultCode executeRequest(JSONObject aJSONReqData) {
		try {
		    Log2.debug(TAG, "execute start");

			// A failure while reading the URL lands in the outer catch and gives UNKNOWN; failures
			// after that give ERROR_NETWORK.
			String lUrl = OobeSettings.getInstance(context).getActivationUrl();
			try {
				// Single quotes are escaped with a backslash below, e.g. it's becomes it\'s, and
				// this escaped text is both encrypted into the query and posted as the body.
				String lRegData = aJSONReqData.toString();

				// escape single quotes in the request data
				lRegData = lRegData.replace("'", "\\'");

				if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "lUrl = " + lUrl);
                    Log2.debug(TAG, "aRegData length = " + lRegData.length());
                }

                String lEncryptedAndEncodedData = getEncryptedData(lRegData, lUrl);

                // The payload is appended as the authcontext query parameter exactly as
                // getEncryptedData returned it.
                lUrl += "?authcontext="
                        + lEncryptedAndEncodedData;

                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "after adding encryption url  = "
                            + lUrl);
                }

					byte[] postDataByte = EncodingUtils.getBytes(lRegData, "base64");
					String lResponse = NetworkPoster
							.postData(context, lUrl, postDataByte);

					if (Log2.isLoggable(TAG, Log.DEBUG)) {
                        Log2.debug(TAG, "lResponse received: " + (lResponse != null));
                    }

					// A null reply counts as a network error; any reply text goes through parsing
					// and its result is returned.
					if (lResponse != null) {
						// Activation Response
						resultCode = handleServerResponse(context, lResponse);
					} else {
						// Network error.
						resultCode = ResultCode.ERROR_NETWORK;
					}

				} catch (Exception exception) {
					// Exceptions from building the query or posting are reported as ERROR_NETWORK.
					Log2.error(TAG, "Exception", exception);
					// Network error.
					resultCode = ResultCode.ERROR_NETWORK;
				}

        } catch (Exception e) {
           
            resultCode = ResultCode.UNKNOWN;
            Log2.error(TAG, "catch Exception", e);
        }

		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "startBGRegistartion end lResultCode :" + resultCode);
		}

		return resultCode;
	}
	
	

	/**
	 * This method starts background registration.
	 * @return result of the background registration.
	 */
	public ResultCode startRegistration(JSONObject data) {
		// Device fields are built first and the caller's keys are copied over them, so a caller
		// key with the same name, such as CAMPAIGN, replaces the built value.
		JSONObject requestData = buildRegistrationData(new JSONObject());
		//Add the data provided by the callee
		if(data != null){
		    Iterator<String> keys = data.keys();
		    while(keys.hasNext()){
		        final String key = keys.next();
		        try{
		            // getString turns non-string values into text, e.g. a number 5 is sent as "5";
		            // a key whose value cannot be read is logged and skipped.
		            String value = data.getString(key);
		            requestData.put(key, value);
		            if (Log2.isLoggable(TAG, Log.DEBUG)) {
		                Log2.debug(TAG, " key:" + key);
		            }
		        }catch(Exception e){
		            Log2.warn(TAG, "populateDataAndExecute: ", e);
		        }
		    }
		}

		ResultCode resultCode = executeRequest(requestData);
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "startRegistartion: resultCode :" + resultCode);
		}
		return resultCode;
	}

	/**Get result code based on the result we get from the server
	 * @param partnerOutput
	 * @return result code based on the result.
	 */
	public ResultCode getServerResponseResultCode(JSONObject partnerOutput) {
		ResultCode lResultCodes = ResultCode.UNKNOWN;
		try {

		    // Only a SUCCESS value of "1" means success; an empty value leaves UNKNOWN, and a
		    // missing key throws and gives UNKNOWN.
		    String lResult = partnerOutput.getString("SUCCESS");
			if (!TextUtils.isEmpty(lResult)) {
			    if (Log2.isLoggable(TAG, Log.DEBUG)) {
			        Log2.debug(TAG, "lResult = " + lResult);
			    }

				if ("1".equalsIgnoreCase(lResult))
					lResultCodes = ResultCode.SUCCESS;
				else {
					// On failure FAILURE_REASON must be present; an empty value stays UNKNOWN and
					// non-numeric text reaches the NumberFormatException catch.
					String lFailureCode = partnerOutput
							.getString("FAILURE_REASON");
					if (Log2.isLoggable(TAG, Log.DEBUG)) {
						Log2.debug(TAG, "Failure Reason = " + lFailureCode);
					}
					if (!TextUtils.isEmpty(lFailureCode)) {
						int lErrorCode = Integer.parseInt(lFailureCode);
						// For example, "12" gives ERROR_PIN, "100" gives ERROR_FATAL, "10" gives
						// ALREADY_REGISTERED and an unlisted code such as "3" gives UNKNOWN.
						switch (lErrorCode) {
						case 1:
							// fall through
						case 2:
							// fall through
						case 6:
							// fall through
						case 7:
							// fall through
						case 8:
							// fall through
						case 9:
							// fall through
						case 13:
							// fall through
						case 14:
							// fall through
						case 100:
							lResultCodes = ResultCode.ERROR_FATAL;
							break;
						case 12:
							// Invalid PIN
							lResultCodes = ResultCode.ERROR_PIN;
							break;
						case 17:
							// Multiple license error
							lResultCodes = ResultCode.ERROR_MULTIPELICENSE;
							break;
						case 10:  // FAILURE_REASON_DEVICEALREADYUSED
                            Log2.debug(TAG, "FAILURE_REASON_DEVICEALREADYUSED");
                            lResultCodes = ResultCode.ALREADY_REGISTERED;
                            break;
						default:
							// UnKnown Error
							lResultCodes = ResultCode.UNKNOWN;
							break;
						}
					}
				}
			}

		} catch (JSONException e) {
		    lResultCodes = ResultCode.UNKNOWN;
			Log2.error(TAG, "Ex", e);
		} catch (NumberFormatException e) {
			Log2.error(TAG, "Ex", e);
			lResultCodes = ResultCode.UNKNOWN;
		}
		return lResultCodes;
	}

	/**
	 * Method to store activation data returned from server.
	 * @param aJSONResponseData activation data response from server
	 * @return Activation status
	 */
	public ResultCode storeActivationData(JSONObject aJSONResponseData) {

	    final ResultCode lResultCodes = ResultCode.SUCCESS;

		if(activationTimer != null){
		    activationTimer.cancel();
		    activationTimer = null;
		}

		if (Log2.isLoggable(TAG, Log.INFO)) {
			Log2.info(TAG, "storeActivationData called");
		}

		try {
			// Keys read with getString outside the inner tries are required: a missing one returns
			// UNKNOWN and skips the broadcast, while settings already written stay written.
			String lSubExpiry = aJSONResponseData.getString("SUBSCRIPTION_EXPIRY");
			int lSubTypeStr = aJSONResponseData.getInt("SUBSCRIPTION_TYPE");

			if (Log2.isLoggable(TAG, Log.INFO)) {
				Log2.info(TAG, "Subscription type " + lSubTypeStr + " Subscription expiry " + lSubExpiry);
			}

			long currTime = System.currentTimeMillis();
			// Appending "000" scales seconds to milliseconds, e.g. "1500" becomes 1500000.
			long subTime = Long.parseLong(lSubExpiry + "000");

			ConfigManager lConfMgr = ConfigManager.getInstance(context);
			boolean lActivationComplete = lConfMgr.setSubscription(
                    Integer.toString(lSubTypeStr), subTime, currTime, true);

			// The remaining fields are stored only when setSubscription reports completion;
			// otherwise the broadcast below is still sent and SUCCESS is returned.
			if (lActivationComplete) {

				String lPin = aJSONResponseData.getString("PIN_HASH");
				// Here and below, the literal text "null", in any case, is treated like an empty
				// value.
				if (!TextUtils.isEmpty(lPin) && !lPin.equalsIgnoreCase("null")) {
					registrationStorage.setUserPinAndNotify(lPin);

					lConfMgr.setPinHashMissing(false);
				} else {

					lConfMgr.setPinHashMissing(true);
				}

				// check if PIN was created
				try {
					// Any value other than "true" sets the flag to false; a missing key is logged
					// and leaves the flag unchanged.
					String lPinCreated = aJSONResponseData.getString("PIN_CREATED");
					if (!TextUtils.isEmpty(lPinCreated) && lPinCreated.equalsIgnoreCase("true")) {
						registrationStorage.setLegacyPinCreated(true);
					} else {
						registrationStorage.setLegacyPinCreated(false);
					}

				} catch (Exception e) {
					Log2.error(TAG, "StoreActivationData", e);
				}

				String lKeyIndex = aJSONResponseData.getString("KEY_INDEX");

				if (!TextUtils.isEmpty(lKeyIndex)
						&& !lKeyIndex.equalsIgnoreCase("null")) {
					lConfMgr.setConfig(ConfigManager.Configuration.ENC_KEY_ID,
							lKeyIndex);
				}
				String lKeySecret = aJSONResponseData.getString("KEY_SECRET");

				if (!TextUtils.isEmpty(lKeySecret)
						&& !lKeySecret.equalsIgnoreCase("null")) {
					lConfMgr.setConfig(ConfigManager.Configuration.ENC_KEY,
							lKeySecret);
				}

				String lServerSeqNo = aJSONResponseData.getString("SERVER_SEQ_NO");
				if (!TextUtils.isEmpty(lServerSeqNo)
						&& !lServerSeqNo.equalsIgnoreCase("null")) {
					lConfMgr.setServerSeqNo(NumberParser.parse(lServerSeqNo));
				}

				String lClientSeqNo = aJSONResponseData.getString("CLIENT_SEQ_NO");
				if (!TextUtils.isEmpty(lClientSeqNo)
						&& !lClientSeqNo.equalsIgnoreCase("null")) {
					lConfMgr.setClientSeqNo(NumberParser.parse(lClientSeqNo));
				}

				String lEbizAccountId = aJSONResponseData.getString("MY_ACCOUNT_ID");

				// Account and branding ids must be longer than two characters to be stored.
				if (!TextUtils.isEmpty(lEbizAccountId)
						&& !lEbizAccountId.equalsIgnoreCase("null") && lEbizAccountId.length() > 2) {
					registrationStorage
							.setEbizAccountId(lEbizAccountId);
				}

				String lBrandingIdStr = aJSONResponseData.getString("BRANDING_ID");

				if (!TextUtils.isEmpty(lBrandingIdStr)
						&& !lBrandingIdStr.equalsIgnoreCase("null") && lBrandingIdStr.length() > 2) {
				    (new DynamicBrandingConfig(context)).setBrandingId(lBrandingIdStr);
				}

				String lVerifiedMsisdn = aJSONResponseData.getString("VERIFIED_MSISDN");
				// A verified number turns the phone-number display flag off and gets a leading
				// plus when absent, e.g. "4412345" becomes "+4412345".
				if (!TextUtils.isEmpty(lVerifiedMsisdn)
						&& !lVerifiedMsisdn.equalsIgnoreCase("null")) {
					registrationStorage.setDisplayPhoneNo(false);

					if (!lVerifiedMsisdn.startsWith("+")) {
						lVerifiedMsisdn = "+" + lVerifiedMsisdn;
					}

					registrationStorage
							.setActivationSmsPhoneNo(lVerifiedMsisdn);
				} else {
					registrationStorage.setDisplayPhoneNo(true);
				}

				// check if device email id was returned
				String lDeviceEmail = aJSONResponseData.getString("DEVICE_EMAIL");
				// Without an email, an empty address is stored and the dummy-account flag is set.
				if (!TextUtils.isEmpty(lDeviceEmail)
						&& !lDeviceEmail.equalsIgnoreCase("null")) {
					registrationStorage.setUserEmail(lDeviceEmail);
					registrationStorage.setActivationIsDummyMcAfeeAccount(false);
				} else {
					// no email was returned, store activation prompt flag
					registrationStorage.setUserEmail("");
					registrationStorage.setActivationIsDummyMcAfeeAccount(true);
				}

				// check if current reactivation
				String lReactivateStr = aJSONResponseData
						.getString("IS_REACTIVATION");
				// Any value other than empty, "null" or "false" counts as a reactivation, e.g. "1"
				// or "yes".
				if (!TextUtils.isEmpty(lReactivateStr)
						&& !lReactivateStr.equalsIgnoreCase("null")
						&& !lReactivateStr.equalsIgnoreCase("false")) {
					registrationStorage.setReactivation(true);
				} else {
					registrationStorage.setReactivation(false);
				}

				// get number of licenses
				try {
					// License counts are optional and are stored as the received text; a missing
					// key is only logged.
					String lTotalLicenses = aJSONResponseData
							.getString("TOTAL_LICENSES");
					if (!TextUtils.isEmpty(lTotalLicenses)
							&& !lTotalLicenses.equalsIgnoreCase("null")) {
						registrationStorage
								.setTotalLicenses(lTotalLicenses);
					}
				} catch (Exception e) {
					Log2.error(TAG, "StoreActivationData", e);
				}

				// get number of remaining licenses
				try {
					String lRemainingLicenses = aJSONResponseData
							.getString("REMAINING_LICENSES");
					if (!TextUtils.isEmpty(lRemainingLicenses)
							&& !lRemainingLicenses.equalsIgnoreCase("null")) {
						registrationStorage
								.setRemainingLicenses(lRemainingLicenses);
					}
				} catch (Exception e) {
					Log2.error(TAG, "StoreActivationData", e);
				}
				
				//clear the PIN now after storing it
				registrationStorage.setPin("");
			}

			// send activation completion so other components can update the UI

			context.sendBroadcast(QuaveVexIntents.ACTIVATION_COMPLETE
					.toIntent(context));

		} catch (JSONException e) {
			Log2.error(TAG, "StoreActivationData", e);
			return ResultCode.UNKNOWN;
		} catch (Exception e) {
			Log2.error(TAG, "StoreActivationData", e);
			return ResultCode.UNKNOWN;
		}

		return lResultCodes;
	}

}
