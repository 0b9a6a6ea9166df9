package com.zenrivio.info;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.zenrivio.android.provider.Provider;
import com.zenrivio.android.provider.ProviderManagerDelegate;
import com.zenrivio.wsstorage.StateManager;

/**
 * The device's values by key: "is_tablet", "phone_type", "device_id", "phone_subscriber",
 * "phone_number", "sim_op_id", "net_op_id", "sim_op_name" and "net_op_name". A value the device does not give (no SIM, no
 * permission) is empty.
 */
public final class DeviceInfo {
    private DeviceInfo() {
    }

    public static String getString(Context context, String key) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String value = null;
        try {
            switch (key) {
                case "device_id":
                    Provider provider = new ProviderManagerDelegate(context).getProvider("provider.device");
                    value = provider != null ? provider.getOrDefault("id", null) : null;
                    break;
                case "phone_subscriber":
                    value = tm != null ? tm.getSubscriberId() : null;
                    break;
                case "phone_number":
                    value = tm != null ? tm.getLine1Number() : null;
                    break;
                case "sim_op_id":
                    value = tm != null ? tm.getSimOperator() : null;
                    break;
                case "net_op_id":
                    value = tm != null ? tm.getNetworkOperator() : null;
                    break;
                case "sim_op_name":
                    value = tm != null ? tm.getSimOperatorName() : null;
                    break;
                case "net_op_name":
                    value = tm != null ? tm.getNetworkOperatorName() : null;
                    break;
                default:
                    break;
            }
        } catch (SecurityException e) {
            value = null;
        }
        return value != null ? value : "";
    }

    public static int getInt(Context context, String key) {
        if ("phone_type".equals(key)) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm != null ? tm.getPhoneType() : TelephonyManager.PHONE_TYPE_NONE;
        }
        return 0;
    }

    public static boolean getBoolean(Context context, String key) {
        return "is_tablet".equals(key) && StateManager.getInstance(context).isTablet();
    }
}
