/*
 * Supplies user facts. A string resource for the key wins; otherwise region, aaid and id come from
 * the phone's country codes, the advertising ID fetched by reflection and the Secure ANDROID_ID,
 * and other keys return the caller's default.
 */
package com.zenrivio.android.provider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.utils.ReflectionUtils;

import java.util.Locale;

public class DefaultUserProvider extends ContextualProvider {

    public DefaultUserProvider(Context context) {
        super(context);
    }

    @Override
    public String getProviderName() {
        return "provider.user";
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
                case "region":
                    def = getRegion();
                    break;
                case "aaid":
                    def = getAdvertisingId();
                    break;
                case "id":
                    def = getAndroidId();
                    break;
            }
        }

        return def;
    }

    @SuppressLint("HardwareIds")
    protected String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Calls the advertising ID client by class name through reflection, so nothing here links to
     * that class. If the class is absent, the call throws or info is null, the result is "" rather
     * than the caller's default.
     */
    protected String getAdvertisingId() {
        try {
            Object info = ReflectionUtils.invokeStaticMethod("com.google.android.gms.ads.identifier.AdvertisingIdClient",
                    "getAdvertisingIdInfo",
                    new Class[] { Context.class },
                    new Object[] { context });

            if (info != null) {
                return (String) ReflectionUtils.invokeMethod(info, "getId", null);
            }
        } catch (Exception ex) {
            Log2.debug("DefaultUserProvider", "getAdvertisingId()", ex);
        }

        return "";
    }

    /**
     * Tries the SIM country first, then the network country; a null or empty value moves on, and
     * an exception is logged at debug and skipped, so the default locale's country is the final
     * answer.
     */
    protected String getRegion() {
        // Falls back to the country of the default locale.
        try {

            TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A null service skips straight to the locale fallback.
            if (tManager != null) {
                String simCountryISO = tManager.getSimCountryIso();

                if (simCountryISO != null && !TextUtils.isEmpty(simCountryISO)) {
                    return simCountryISO;
                }

                String onNetworkCountryIso = tManager.getNetworkCountryIso();
                if (onNetworkCountryIso != null && !TextUtils.isEmpty(onNetworkCountryIso)) {
                    return onNetworkCountryIso;
                }
            }
        } catch (Exception ex) {
            Log2.debug("DefaultUserProvider", "getRegion()", ex);

        }
        return Locale.getDefault().getCountry();
    }

}
