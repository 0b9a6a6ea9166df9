package com.zenrivio.vsm.config;

import android.content.Context;

/**
 * The build's customized features and names.
 */
public class Customization {
    private static final Customization instance = new Customization();

    public enum CustomizedFeature {
        FEATURE_SUPPORT_MESSAGE_SCAN(true), FEATURE_SHOW_SUB_TITLE(false);

        final boolean enabled;

        CustomizedFeature(boolean enabled) {
            this.enabled = enabled;
        }
    }

    public enum CustomizedString {
        ACTION_STOP_SCAN("com.zenrivio.vsm.action.STOP_SCAN");

        final String value;

        CustomizedString(String value) {
            this.value = value;
        }
    }

    /**
     * The context may be null.
     */
    public static Customization getInstance(Context context) {
        return instance;
    }

    public boolean isFeatureEnabled(CustomizedFeature feature) {
        return feature.enabled;
    }

    public boolean isFeatureSupported(CustomizedFeature feature) {
        return isFeatureEnabled(feature);
    }

    public boolean hasMessageFunctionality() {
        return isFeatureEnabled(CustomizedFeature.FEATURE_SUPPORT_MESSAGE_SCAN);
    }

    public String getString(CustomizedString name) {
        return name.value;
    }

    /**
     * Turns off in the settings what the build does not support.
     */
    public void apply(Context context) {
        if (!hasMessageFunctionality()) {
            Settings2.getInstance(context).setValue("SETTINGS", "MessageScan", Boolean.FALSE.toString());
        }
    }
}
