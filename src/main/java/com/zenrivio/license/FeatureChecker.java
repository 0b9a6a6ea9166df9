package com.zenrivio.license;

import android.content.Context;

import com.zenrivio.wsstorage.MSSComponentConfig;

import java.util.Locale;

/**
 * Tells whether the licence enables a feature. The feature id names one feature ("vsm"), a
 * sub-feature ("ws.lock" counts as "ws") or several, any of which will do ("sa|wp").
 */
public class FeatureChecker {
    private final Context context;
    private final String feature;

    public FeatureChecker(Context context, String feature) {
        this.context = context.getApplicationContext();
        this.feature = feature;
    }

    static MSSComponentConfig toConfig(String id) {
        String name = id.trim().toLowerCase(Locale.US);
        int dot = name.indexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        switch (name) {
            case "ws": return MSSComponentConfig.EWS;
            case "vsm": return MSSComponentConfig.EVSM;
            case "sa": return MSSComponentConfig.ESiteAdvisor;
            case "csf": return MSSComponentConfig.ECSF;
            case "aa": return MSSComponentConfig.EAppAlert;
            case "la": case "applock": return MSSComponentConfig.EAppLock;
            case "mm": case "modes": return MSSComponentConfig.EMcAfeeModes;
            case "dp": return MSSComponentConfig.EDialerProtection;
            case "wp": case "wifi": return MSSComponentConfig.EWiFiProtection;
            case "bo": return MSSComponentConfig.EBO;
            case "mc": return MSSComponentConfig.EMC;
            case "dm": return MSSComponentConfig.EDM;
            case "sc": case "so": return MSSComponentConfig.ESC;
            case "iot": case "wear": return MSSComponentConfig.EWear;
            case "noads": return MSSComponentConfig.ENoAds;
            default: return null;
        }
    }

    static boolean isEnabled(Context context, String features) {
        if (features == null) {
            return false;
        }
        for (String id : features.split("\\|")) {
            MSSComponentConfig config = toConfig(id);
            if (config != null && config.isEnabled(context)) {
                return true;
            }
        }
        return false;
    }

    /** The licence enables the feature and the device meets its conditions. */
    public boolean isEnabled() {
        return isEnabled(context, feature);
    }

    public boolean isAvailable() {
        return isEnabled();
    }

    /** The device meets the feature's conditions, whatever the licence. */
    public boolean isSupported() {
        if (feature == null) {
            return false;
        }
        for (String id : feature.split("\\|")) {
            MSSComponentConfig config = toConfig(id);
            if (config != null && config.isEnabledAt(context, 4)) {
                return true;
            }
        }
        return false;
    }
}
