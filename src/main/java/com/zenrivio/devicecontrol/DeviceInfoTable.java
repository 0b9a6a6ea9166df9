/*
 * Maps device ids 1 to 12 to icon, name and description resources and stores whether the
 * disclaimer has been shown. A single instance builds all tables once in its constructor; lookups
 * turn resource ids into strings through the application context. The disclaimer flag lives in a
 * "dc.cfg" PreferenceSettings store, which clearConfig wipes.
 */
package com.zenrivio.devicecontrol;

import android.content.Context;
import android.util.SparseIntArray;

import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.PreferenceSettings;
import com.zenrivio.resources.ResourceIds.DrawableRes;
import com.zenrivio.resources.ResourceIds.StringRes;

public class DeviceInfoTable {
    private static DeviceInfoTable instance = null;

    private Context context = null;
    /**
     * Settings store named "dc.cfg"; the disclaimer flag is the only key this class reads or
     * writes.
     */
    private PreferenceSettings store = null;
    /**
     * All tables are keyed by device id; SparseIntArray returns 0 for a missing key, and the
     * getters treat 0 as "no resource".
     */
    private SparseIntArray iconIds = new SparseIntArray();
    private SparseIntArray nameIds = new SparseIntArray();
    private SparseIntArray extraIds = new SparseIntArray();
    private SparseIntArray shortDescIds = new SparseIntArray();
    private SparseIntArray longDescIds = new SparseIntArray();

    /**
     * The store and tables are ready once this returns, so no other call order is needed.
     */
    private DeviceInfoTable(Context context) {
        this.context = context.getApplicationContext();
        this.store = new PreferenceSettings(context, "dc.cfg");
        populateTables();
    }

    synchronized public static DeviceInfoTable getInstance(Context context) {
        if (null == instance) {
            if (null != context) {
                instance = new DeviceInfoTable(context);
            } else {
                // A null context on the first call returns null and creates nothing; after that
                // the existing instance comes back whatever is passed.
                return null;
            }
        }

        return instance;
    }

    /**
     * Fills each table for ids 1 to 12. Several ids share text: Bluetooth, audio play and volume
     * use the microphone's audio descriptions, and contacts, call log and calendar share the
     * private-info ones.
     */
    private void populateTables() {

        //DeviceFingerPrint.D_CAMERA
        iconIds.put(1, DrawableRes.dc_camera);
        //DeviceFingerPrint.D_MICROPHONE
        iconIds.put(2, DrawableRes.dc_microphone);
        //DeviceFingerPrint.D_SCREEN_CAPTURE
        iconIds.put(3, DrawableRes.dc_screen_capture);
        //DeviceFingerPrint.D_LOCATION
        iconIds.put(4, DrawableRes.dc_location);
        //DeviceFingerPrint.D_BLUETOOTH
        iconIds.put(5, DrawableRes.dc_bluetooth);
        //DeviceFingerPrint.D_CONTACTS
        iconIds.put(6, DrawableRes.dc_contacts);
        //DeviceFingerPrint.D_CALL_LOG
        iconIds.put(7, DrawableRes.dc_call_log);
        //DeviceFingerPrint.D_CALENDAR
        iconIds.put(8, DrawableRes.dc_calendar);
        //DeviceFingerPrint.D_CALL_PHONE
        iconIds.put(9, DrawableRes.dc_phone);
        //DeviceFingerPrint.D_SMS
        iconIds.put(10, DrawableRes.dc_sms);
        //DeviceFingerPrint.D_AUDIO_PLAY
        iconIds.put(11, DrawableRes.dc_play_audio);
        //DeviceFingerPrint.D_AUDIO_VOLUME
        iconIds.put(12, DrawableRes.dc_audio_volume);

        //DeviceFingerPrint.D_CAMERA
        nameIds.put(1, StringRes.device_name_camera);
        //DeviceFingerPrint.D_MICROPHONE
        nameIds.put(2, StringRes.device_name_microphone);
        //DeviceFingerPrint.D_SCREEN_CAPTURE
        nameIds.put(3, StringRes.device_name_screencapture);
        //DeviceFingerPrint.D_LOCATION
        nameIds.put(4, StringRes.device_name_location);
        //DeviceFingerPrint.D_BLUETOOTH
        nameIds.put(5, StringRes.device_name_bluetooth);
        //DeviceFingerPrint.D_CONTACTS
        nameIds.put(6, StringRes.device_name_contacts);
        //DeviceFingerPrint.D_CALL_LOG
        nameIds.put(7, StringRes.device_name_calllog);
        //DeviceFingerPrint.D_CALENDAR
        nameIds.put(8, StringRes.device_name_calendar);
        //DeviceFingerPrint.D_CALL_PHONE
        nameIds.put(9, StringRes.device_name_call_phone);
        //DeviceFingerPrint.D_SMS
        nameIds.put(10, StringRes.device_name_sms);
        //DeviceFingerPrint.D_AUDIO_PLAY
        nameIds.put(11, StringRes.device_name_audio);
        //DeviceFingerPrint.D_AUDIO_VOLUME
        nameIds.put(12, StringRes.device_name_volume);

        // DeviceFingerPrint.D_CAMERA
        shortDescIds.put(1, StringRes.device_desc_camera_1);
        // DeviceFingerPrint.D_MICROPHONE
        shortDescIds.put(2, StringRes.device_desc_audio_1);
        // DeviceFingerPrint.D_SCREEN_CAPTURE
        shortDescIds.put(3, StringRes.device_desc_screencap_1);
        // DeviceFingerPrint.D_LOCATION
        shortDescIds.put(4, StringRes.device_desc_location_1);
        // DeviceFingerPrint.D_BLUETOOTH
        shortDescIds.put(5, StringRes.device_desc_audio_1);
        // DeviceFingerPrint.D_CONTACTS
        shortDescIds.put(6, StringRes.device_desc_privinfo_1);
        // DeviceFingerPrint.D_CALL_LOG
        shortDescIds.put(7, StringRes.device_desc_privinfo_1);
        // DeviceFingerPrint.D_CALENDAR
        shortDescIds.put(8, StringRes.device_desc_privinfo_1);
        // DeviceFingerPrint.D_CALL_PHONE
        shortDescIds.put(9, StringRes.device_desc_phone_1);
        // DeviceFingerPrint.D_SMS
        shortDescIds.put(10, StringRes.device_desc_text_1);
        // DeviceFingerPrint.D_AUDIO_PLAY
        shortDescIds.put(11, StringRes.device_desc_audio_1);
        // DeviceFingerPrint.D_AUDIO_VOLUME
        shortDescIds.put(12, StringRes.device_desc_audio_1);

        // DeviceFingerPrint.D_CAMERA
        longDescIds.put(1, StringRes.device_desc_camera_2);
        // DeviceFingerPrint.D_MICROPHONE
        longDescIds.put(2, StringRes.device_desc_audio_2);
        // DeviceFingerPrint.D_SCREEN_CAPTURE
        longDescIds.put(3, StringRes.device_desc_screencap_2);
        // DeviceFingerPrint.D_LOCATION
        longDescIds.put(4, StringRes.device_desc_location_2);
        // DeviceFingerPrint.D_BLUETOOTH
        longDescIds.put(5, StringRes.device_desc_audio_2);
        // DeviceFingerPrint.D_CONTACTS
        longDescIds.put(6, StringRes.device_desc_privinfo_2);
        // DeviceFingerPrint.D_CALL_LOG
        longDescIds.put(7, StringRes.device_desc_privinfo_2);
        // DeviceFingerPrint.D_CALENDAR
        longDescIds.put(8, StringRes.device_desc_privinfo_2);
        // DeviceFingerPrint.D_CALL_PHONE
        longDescIds.put(9, StringRes.device_desc_phone_2);
        // DeviceFingerPrint.D_SMS
        longDescIds.put(10, StringRes.device_desc_text_2);
        // DeviceFingerPrint.D_AUDIO_PLAY
        longDescIds.put(11, StringRes.device_desc_audio_2);
        // DeviceFingerPrint.D_AUDIO_VOLUME
        longDescIds.put(12, StringRes.device_desc_audio_2);
    }

    /**
     * An unknown id such as 13 gets resource id 0 and so returns null instead of a string.
     */
    public String getDeviceName(int device) {
        int resId = nameIds.get(device);

        return 0 != resId
                ? context.getString(resId)
                : null;
    }

    public String getDeviceDescription(int device, boolean verbose) {
        // verbose picks the long text, otherwise the short one; an unknown id returns null either
        // way.
        SparseIntArray table = verbose ? longDescIds : shortDescIds;
        int resId = table.get(device);

        return 0 != resId
                ? context.getString(resId)
                : null;
    }
    
    public void setDisclaimerShown(boolean shown) {
    	EditableStorage.Editor editor = store.getEditor();
    	// Calling setDisclaimerShown(true) makes shouldShowDisclaimer return false from then on,
    	// until the store is cleared.
    	editor.putBoolean("full_disclaimer_showed", shown);
    	editor.commit();
    }
    
    public boolean shouldShowDisclaimer() {
    	// The default of false means a fresh or cleared store shows the disclaimer.
    	return !store.getBoolean("full_disclaimer_showed", false);
    }

    /**
     * Returns the drawable id directly, so an unknown device gives 0 and callers must check for
     * it.
     */
    public int getDeviceIconId(int device) {
        return iconIds.get(device);
    }
    
    public void clearConfig() {
        // Removes every key in "dc.cfg", so after a component reset the disclaimer shows again.
        store.clear();
    }

}
