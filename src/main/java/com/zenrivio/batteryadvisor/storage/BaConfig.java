/*
 * Typed accessors for the battery advisor's "ba.cfg" settings. Each static method names that
 * storage and one key, then hands the read or write to BaStorageAgent. The constructor builds the
 * PreferenceSettings instance that BaStorageAgent.getStorages registers under the same name.
 * Getters supply the default used when a key is unset.
 */
package com.zenrivio.batteryadvisor.storage;

import android.content.Context;

import com.zenrivio.android.settings.PreferenceSettings;

public final class BaConfig extends PreferenceSettings {
    public static final String CFG_NAME = "ba.cfg";
    
    private static final String KEY_AUTO_EXTEND = "auto_extend";
    private static final String KEY_AUTO_EXTEND_THRESHOLD = "auto_extend_threshold";
    private static final String KEY_SYNC_DATA_THRESHOLD = "sync_data_threshold";
    private static final String KEY_CHARGING_NOTIFICATION_THRESHOLD = "charging_notification_threshold";
    private static final String KEY_BATTERY_LOW_THRESHOLD = "ba_battery_low_threshold";
    
    public BaConfig(final Context context) {
        super(context, CFG_NAME);
    }
    
    /**
     * Returns 0 when the key has never been written, and callers pass their own key names.
     */
    public static long getLong(final Context context, final String key) {
        return BaStorageAgent.getLong(context, CFG_NAME, key);
    }
    
    public static void setLong(final Context context, final String key, long value) {
        BaStorageAgent.putLong(context, CFG_NAME, key, value);
    }
    
    public static void setAutoExtend(final Context context, boolean value) {
        BaStorageAgent.putBoolean(context, CFG_NAME, KEY_AUTO_EXTEND, value);
    }
    public static boolean isAutoExtend(final Context context) {
        return BaStorageAgent.getBoolean(context, CFG_NAME, KEY_AUTO_EXTEND, false);
    }
    
    public static int getAutoExtendThreshold(final Context context) {
        return BaStorageAgent.getInt(context, CFG_NAME, KEY_AUTO_EXTEND_THRESHOLD, 40);
    }
    
    public static int getSyncDataThreshold(final Context context) {
        // With the Integer.MAX_VALUE default, an unset key yields a threshold that no int value
        // can be greater than.
        return BaStorageAgent.getInt(context, CFG_NAME, KEY_SYNC_DATA_THRESHOLD, Integer.MAX_VALUE);
    }
    
    public static int getChargingNotificationThreshold(final Context context) {
        return BaStorageAgent.getInt(context, CFG_NAME, KEY_CHARGING_NOTIFICATION_THRESHOLD, 20);
    }
    
    public static long getBatteryLowThreshold(final Context context) {
        // The stored value counts hours. With the default of 3, the result is 3 × 3,600,000 =
        // 10,800,000 ms, and the multiplication is done in long.
        final long HOUR = 3600L * 1000;
        return BaStorageAgent.getInt(context, CFG_NAME, KEY_BATTERY_LOW_THRESHOLD, 3) * HOUR;
    }
}
