/*
 * Supplies device facts. A string resource for the key wins; otherwise the keys maker, model,
 * os_type, os_ver and id map to the build manufacturer and model, the fixed "android", the SDK
 * level string and the Secure ANDROID_ID, and any other key returns the caller's default
 * unchanged.
 */
package com.zenrivio.android.provider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class DefaultDeviceProvider extends ContextualProvider {

    public DefaultDeviceProvider(Context context) {
        super(context);
    }

    @Override
    public String getProviderName() {
        return "provider.device";
    }

    @Override
    public String getOrDefault(String key, String def) {
        String val = super.getResourceString(key);

        if (val != null) {
            def = val;
        }
        else
        {
            switch (key)
            {
                case "maker":
                    def = Build.MANUFACTURER;
                    break;
                case "model":
                    def = Build.MODEL;
                    break;
                case "os_type":
                    def = "android";
                    break;
                case "os_ver":
                    // Build.VERSION.SDK holds the API level as a string, such as "30".
                    def = Build.VERSION.SDK;
                    break;
                case "id":
                    def = getAndroidId();
                    break;
            }
        }

        return def;
    }

    @SuppressLint("HardwareIds")
    protected String getAndroidId()  {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

}
