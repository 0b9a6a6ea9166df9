package com.zenrivio.capability.telephony;

import android.content.Context;
import android.os.Build;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.capability.Capability;
import com.zenrivio.capability.telephony.provider.TelephonyCapabilityProvider;
import com.zenrivio.utils.MethodInvoker;
import com.zenrivio.wsstorage.StateManager;

import java.lang.reflect.Method;
import java.util.Collection;

public class MmsTelephonyCapabilityStrategy extends DefaultTelephonyCapabilityStrategy {
	private final static String TAG = "MmsTelephonyCapabilityStrategy";

	/**
	 * Held for the StateManager lookups in adjustShortImsi.
	 */
	private Context context = null;

	public MmsTelephonyCapabilityStrategy(Context context) {
		this.context = context;
	}

	public MmsTelephonyCapabilityStrategy(Context context, AttributeSet attrs){
		super(context, attrs);
		this.context = context;
	}

	// Reads the CDMA home operator system property through reflection
	private static String readCdmaHomeOperator(){
		String result = "";
		try{
			@SuppressWarnings("rawtypes")
			Class c = Class.forName("android.os.SystemProperties");
			String prop = "ro.cdma.home.operator.numeric";
			@SuppressWarnings("unchecked")
			Method method = c.getMethod("get", new Class[] { String.class });
			result = (String)method.invoke(c, new Object[] {prop});
		} catch(NoSuchMethodError e){
			Log2.debug(TAG, "Exception reflecting on setMode method. "+e.getMessage());
		} catch(Exception e){
			Log2.debug(TAG, "Exception attempting to get ro.cdma.home.operator.numeric : "+e.getMessage());
		}
		return result;
	}

	private static String resolveSubscriberId(int simState, int simCount, String line1Num, String subscriberId, Collection<Capability> capabilities, int slotId) {
		// Only a SIM count of exactly 1 changes the id; with any other count the id comes back
		// unchanged, not even trimmed.
		if (simCount == 1) {
			// Any state other than 2, or a null id, collapses the id to "0", which the caller
			// returns without short-id handling.
			if ((simState != 2) || (subscriberId == null)) {
				subscriberId = "0";
			} else { // Special case Sim state is absent but IMSI is available
				subscriberId = subscriberId.trim();
				if (Log2.isLoggable(TAG, Log.DEBUG)) {
					Log2.debug(TAG, "line1Num - " + line1Num);
				}

				// An id of whitespace only is empty after trimming and is rebuilt from the system
				// property followed by line1Num; if the property read fails, the result is just
				// line1Num.
				if (subscriberId.length() == 0) {
					subscriberId = readCdmaHomeOperator();
					if ((subscriberId != null) &&  (line1Num != null)) {
						subscriberId += line1Num;
					}
				}

				if (Log2.isLoggable(TAG, Log.DEBUG)) {
					Log2.debug(TAG, "Special case Sim state is absent but IMSI is available IMSI - " + subscriberId);
				}
			}
		}

		return subscriberId;		
	}

	private static String adjustShortImsi(Context context, String imsi, Collection<Capability> capabilities, int slotId) {
		if (imsi == null) {
			return imsi;
		}
		StateManager stateManager = StateManager.getInstance(context);

		// Ids of length 6 to 12 count as short. Any other length, including 0, records that a
		// normal id has been seen and is returned unchanged.
		if (!((imsi.length() > 5) && (imsi.length() < 13))) {
			StateManager.getInstance(context).markNormalImsiUsed();
			return imsi;
		}

		// The flag lives in StateManager, so this outcome depends on earlier calls, possibly made
		// for other slots.
		if(stateManager.isNormalImsiUsed()) {
			Log2.debug(TAG, "Short IMSI found but WS has seen a normal IMSI earlier!. Return IMSI as empty");
			return "";	// Do not expect any short coming IMSI after seeing a normal IMSI
		}

		String serialPart = getSerialNumberPart(capabilities, slotId);

		if (serialPart != null) {
			// Example: a 10-character id plus a 7-character serial part gives 17 characters, cut
			// to the first 15.
			imsi += serialPart;
			if (imsi.length() > 15) {
				imsi = imsi.substring(0, 15);
			}
			if (Log2.isLoggable(TAG, Log.DEBUG)) {
				Log2.debug(TAG, "Short IMSI found. IMSI with SIM Serial Number - " + imsi);
			}
		} else {
			imsi = "";
			Log2.debug(TAG, "Serial number cannot be obtained. Return IMSI as empty");
		}

		return imsi;
	}

	private static boolean isTelephonyCapability(Capability capability) {
		if (capability instanceof TelephonyCapability) {
			if (capability.isAvailable()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the SIM serial number without its first 12 characters and
	 * its last character, or null if the serial number is shorter than 19.
	 */
	private static String getSerialNumberPart(Collection<Capability> capabilities, int slotId) {
		String serialPart = null;
		String serialNum = getSimSerial(capabilities, slotId);
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "Serial number found - " + serialNum);
		}
		if ((serialNum != null) && (serialNum.length() >= 19)) {
			// Example: a 20-character serial yields characters 12 through 18, a 7-character part;
			// a 19-character serial yields 6.
			serialPart = serialNum.substring(12, serialNum.length()-1);
			if (Log2.isLoggable(TAG, Log.DEBUG)) {
				Log2.debug(TAG, "SIM Serial number part - " + serialPart);
			}
		}

		return serialPart;
	}

	private static String getSimSerial(Collection<Capability> capabilities, int slotId)
	{
		String serial = null;

		// capabilities must be non-null here, which the public caller checks first; only the first
		// qualifying element is read.
		for(Capability capability : capabilities){
			if(isTelephonyCapability(capability)){
				if (-1 == slotId) {
					serial = ((TelephonyCapability)capability).getSerialNumber();
				}else{
					serial = ((TelephonyCapability)capability).getSerialNumberForSlot(slotId);
				}

				break;
			}
		}

		String simSerial = null;
		// TextUtils.isEmpty treats null and "" alike, so an empty serial is reported as null, and
		// the short id then becomes empty.
		if (!TextUtils.isEmpty(serial)) {
			simSerial = serial;
		}

		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "SIM Serial - " + simSerial);
		}

		return simSerial;
	}


	@Override
	public String getSubscriberId(Collection<Capability> capabilities, int slotId) {
		if(capabilities == null || capabilities.size() == 0){
			return null;
		}

		// Starting from "" means that when no element qualifies, the result is "" rather than
		// null.
		String subscriberId = "";
		for(Capability capability : capabilities){
			if(!isTelephonyCapability(capability)){
				continue;
			}
			if (-1 == slotId) {
				subscriberId = ((TelephonyCapability)capability).getSubscriberId();
			}else{
				subscriberId = ((TelephonyCapability)capability).getSubscriberIdForSlot(slotId);
			}

			break;
		}

		if (!TextUtils.isEmpty(subscriberId)) {
			subscriberId = resolveSubscriberId(getSimState(capabilities, slotId), getSimCountForSlot(capabilities, slotId), getLine1Number(capabilities, slotId), subscriberId, capabilities, slotId);
			if("0".equals(subscriberId)){
				return subscriberId;
			}
			subscriberId = adjustShortImsi(this.context, subscriberId, capabilities, slotId);
		}

		// resolveSubscriberId can yield null when the property read returns null, so this keeps
		// the result non-null for any non-empty collection.
		if (null == subscriberId) {
			subscriberId = "";
		}
		return subscriberId;
	}

	@Override
	public String getPhoneNumber(Collection<Capability> capabilities) {
		if(capabilities == null || capabilities.size() == 0){
			return "";
		}
		String phoneNum = "";
		// Up to LOLLIPOP, the slot-less subscriber id is returned in place of a phone number.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP){
			return getSubscriberId(capabilities);
		}else{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				// From O on, the first element that is a TelephonyCapabilityProvider supplies the
				// number, whether or not it is available; if none is found, the result is "".
				for(Capability capability : capabilities){
					if(capability instanceof TelephonyCapabilityProvider){
						phoneNum = ((TelephonyCapability)capability).getPhoneNumber();
						break;
					}
				}
				return phoneNum;
			}else{
				// Look up the slot of the default SMS subscription and get its subscriber id
				try {
					// Between those versions both lookups are reflective; any exception, including
					// unboxing a null result, is logged and the method falls through to return "".
					int subscriptionId = (Integer) MethodInvoker.invokeStatic(SmsManager.class, "getDefaultSmsSubscriptionId", null, new Object[0]);
					int slotNo = (Integer) MethodInvoker.invokeStaticByName("android.telephony.SubscriptionManager", "getSlotId", new Class[]{int.class}, new Object[]{subscriptionId});

					return getSubscriberId(capabilities, slotNo);
				} catch (Exception e) {
					Log2.error(TAG, "getDefaultSmsSubscriptionId", e);
				}
			}
		}
		return phoneNum;
	}

}
