/*
 * Builds the ordered array of configuration atoms for the scan engine. It starts with the app's
 * home directory, which is also published as a system property, and follows it with device values:
 * maker, model, instance id, a serial number and an optional affiliate id. createConfigAtoms
 * drives the flow and hands the device values to addDeviceAtoms, which reads the telephony
 * service, the attributes manager and stored settings. The home directory is computed once and
 * kept in static state.
 */
package com.zenrivio.mcs.engine;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.zenrivio.android.attributes.AttributesManagerDelegate;
import com.zenrivio.android.attributes.Attributes2;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.device.DeviceIdentifiers;
import com.zenrivio.engine.ConfigAtom;
import com.zenrivio.engine.ConfigEnvAtom;
import com.ixsarix.utils.CommonPhoneUtils;

import java.io.File;
import java.util.LinkedList;

/**
 * Configuration utility to generate the environment variables.
 * 
 */

public class EngineConfig {
	private static final byte[] emptyKey = new byte[] {};
	/**
	 * Because this default is null, the AFFID atom is added only when the attributes actually
	 * contain mcs_affid.
	 */
	private static final String defaultAffId = null;
	private static String homeDir = null;
	private static String serialCache = null;
	
	/**
	 * Lazily computed under the class lock, so the first caller's context fixes the path for the
	 * life of the process and later contexts are ignored.
	 */
	public static synchronized String getHomeDir(Context context) {
		if (homeDir == null) {
		   homeDir = context.getApplicationInfo().dataDir + File.separator + 
				"" + File.separator;
		}
		return homeDir;
	}
	
	/**
	 * Appends atoms in a fixed order (MCSMAKER, MCSMODEL, MCSSERIALNBR, the serial number atom,
	 * then AFFID if present), so callers see a stable layout after the home atom.
	 */
	private static void addDeviceAtoms(Context context, LinkedList<ConfigAtom> items) {
		String imei = null; 
		String imsi = null;
        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
         
        imei = "0" + BlockCipher.encryptToHex(DeviceIdentifiers.getValue(context, "device_id"), emptyKey);

        // Without the phone-state permission getSubscriberId throws SecurityException; catching
        // it, and any other failure, leaves imsi null so the configuration can still be built.
        try {
        	imsi = phone.getSubscriberId();
        } catch (SecurityException se) {
            // can't discover the IMSI
        	Log2.warn("", "Permission ACCESS_PHONE_STATE is required to access IMSI.");
        	imsi = null;
        } catch (Exception e) {
            Log2.warn("", "", e);
            imsi = null;
        }
               
         // Null is mapped to an empty string first because encryptToHex calls getBytes on its
         // argument and would fail on null.
         imsi = BlockCipher.encryptToHex(imsi==null?"":imsi, emptyKey);
        // get the key-value pairs from the attributes manager.
        Attributes2 pairs = new AttributesManagerDelegate(context).getAttributes("");
        String maker = pairs.getString("mcs_maker", "");
        String model = pairs.getString("mcs_model", "android");
        String aff = pairs.getString("mcs_affid", defaultAffId);
        items.add(new ConfigEnvAtom("MCSMAKER", maker));
        items.add(new ConfigEnvAtom("MCSMODEL", model));
        // instance id
        String instId = readInstanceId(context);
        // getSerialNumber may fall back to the same stored instance id, so the two atoms can carry
        // equal values.
        String serialNumber = getSerialNumber(context);
        Log2.debug("", "MCSSERIALNBR: " + instId);
        Log2.debug("", serialNumber + "");
        items.add(new ConfigEnvAtom("MCSSERIALNBR", instId));
        items.add(new ConfigEnvAtom("", serialNumber)); 
        if (aff != null) {
            items.add(new ConfigEnvAtom("AFFID", aff));
        }
	}
	
	/**
	 * Sets the system property before building any atom so the engine library can find its home
	 * when these atoms are used.
	 */
	public static ConfigAtom[] createConfigAtoms(Context context) {
		// needed to set the MCS_HOME for our library
		System.setProperty("com.zenrivio.mcs.home", getHomeDir(context));
        // add the config data to the list for the engine
		LinkedList<ConfigAtom> items = new LinkedList<ConfigAtom>();
        items.add(new ConfigEnvAtom("XM_HOME", getHomeDir(context)));
        // add device attributes to the list
        addDeviceAtoms(context, items);

        // The array is sized exactly to the list, so toArray fills and returns this same array.
        ConfigAtom[] result = new ConfigAtom[items.size()];

        return items.toArray(result);
	}

    private static String readInstanceId(Context context) {
        final String FILE_NAME = "datam.cfg";

        // Reads instance_id from the datam.cfg storage and yields an empty string when the key is
        // absent.
        return ((EditableStorage) new StorageManagerDelegate(context).getStorage(FILE_NAME)).getString("instance_id", "");
    }
    
    private static String getSerialNumber(Context context) {
    	String serialNumber = CommonPhoneUtils.getSerialNumber(context);
    	// Both null and empty count as missing; for example, an empty serial returns the stored
    	// instance id, or an empty string if none was stored.
    	if (serialNumber == null || serialNumber.isEmpty()) {
    		// fall back to the stored instance id
    		serialNumber = readInstanceId(context);
    	}
    	return serialNumber;
    }
}
