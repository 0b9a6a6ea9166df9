/*
 * Adds per-slot lookups on top of the slot-0 provider by calling hidden TelephonyManager and
 * SubscriptionManager methods through reflection. A slot index is first turned into a subscription
 * ID with SubscriptionManager.getSubId, then passed to the TelephonyManager method that takes one.
 * That parameter is an int above API 21 and a long at API 21 and below. Any exception on the
 * reflective path falls back to the superclass, which only answers for slot 0. Availability is
 * fixed when the object is built: true from API 19 up.
 */
package com.zenrivio.capability.telephony.provider;

import android.content.Context;
import android.os.Build;
import android.telephony.SmsManager;
import android.util.AttributeSet;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.utils.MethodInvoker;

import java.lang.reflect.InvocationTargetException;

/**
 * Class to provide SIM card capability functions. This implementation has provide SIM card info for
 * both multi-SIM and single SIM card device.
 */
public class TelephonyCapabilityProvider extends LegacyTelephonyCapabilityProvider {

    /**
     * Computed once in the constructor from the running API level; isAvailable returns it
     * unchanged.
     */
    private final boolean supportsSubscriptionApi;

    public TelephonyCapabilityProvider(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        supportsSubscriptionApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    @Override
    public int getSimCountForSlot(int sim) {
        int value;

        try {
            value = (int) MethodInvoker.invokeVirtual(appContext.getSystemService(Context.TELEPHONY_SERVICE), "getSimState",
                    new Class[]{int.class}, new Object[]{sim});
        } catch (Exception e) {
            // Any failure, including a missing method or a failed cast of the result, falls back
            // to the parent, which answers only for slot 0 and returns 0 otherwise.
            value = super.getSimCountForSlot(sim);
        }

        return value;
    }

    @Override
    public int getSimStateForSlot(int sim) {
        // The slot argument is not used, so every slot gets the same answer as the slot-less
        // getSimState.
        return getSimState();
    }

    @Override
    public String getLine1NumberForSlot(int sim) {
        String strValue;

        try {
            String getString = "getLine1Number";
            // The method name changes at API 21, but the parameter type below changes only above
            // 21. So on API 21 itself, getLine1NumberForSubscriber is called with a long
            // parameter; on API 22 and up it is called with an int.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getString = "getLine1NumberForSubscriber";
            }

            // Thrown errors from getSubId, such as a missing hidden class or method, land in the
            // catch below.
            int value = getSubId(sim);
            Object object = appContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                strValue = (String) MethodInvoker.invokeVirtual(object, getString, new Class[]{int.class},
                        new Object[]{value});
            } else {
                strValue = (String) MethodInvoker.invokeVirtual(object, getString, new Class[]{long.class},
                        new Object[]{value});
            }
        } catch (Exception e) {
            strValue = super.getLine1NumberForSlot(sim);
        }
        return strValue;
    }

    @Override
    public String getSubscriberIdForSlot(final int sim) {
        String strValue;
        try {
            int value = getSubId(sim);
            Object object = appContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                strValue = (String) MethodInvoker.invokeVirtual(object, "getSubscriberId", new Class[]{int.class},
                        new Object[]{value});
            } else {
                strValue = (String) MethodInvoker.invokeVirtual(object, "getSubscriberId", new Class[]{long.class},
                        new Object[]{value});
            }
        } catch (Exception ex) {
            // The failure is logged under a fixed tag before the slot-0 parent lookup is tried.
            Log2.error("TelephonyCapabilityProvider","getSubscriberId", ex);
            strValue = super.getSubscriberIdForSlot(sim);
        }
        return strValue;
    }

    @Override
    public String getSerialNumberForSlot(int sim) {
        String strValue;
        try {
            int value = getSubId(sim);
            Object object = appContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                strValue = (String) MethodInvoker.invokeVirtual(object, "getSimSerialNumber", new Class[]{int.class},
                        new Object[]{value});
            } else {
                strValue = (String) MethodInvoker.invokeVirtual(object, "getSimSerialNumber", new Class[]{long.class},
                        new Object[]{value});
            }
        } catch (Exception e) {
            // Falls back to the parent, which reads the single-SIM serial only for slot 0 and
            // returns null for other slots.
            strValue = super.getSerialNumberForSlot(sim);
        }
        return strValue;
    }

    @Override
    public boolean isAvailable() {
        return supportsSubscriptionApi;
    }

    @Override
    public int getNetworkType() {
        int value;

        try {
            value = (int) MethodInvoker.invokeVirtual(appContext.getSystemService(Context.TELEPHONY_SERVICE), "getSimCount", null);
        } catch (Exception e) {
            value = super.getNetworkType();
        }

        return value;
    }

    /**
     * Maps a slot index to the first subscription ID returned by the hidden static
     * SubscriptionManager.getSubId. Above API 21 that call yields int[]; at 21 and below it yields
     * long[], whose first element is narrowed to int. Reflection errors and an empty array are not
     * handled here; they propagate to callers, which catch Exception and fall back.
     */
    private static final int getSubId(int sim) throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            return ((int[]) MethodInvoker.invokeStaticByName("android.telephony.SubscriptionManager", "getSubId",
                    new Class[]{int.class}, new Object[]{sim}))[0];
        } else {
            return (int) ((long[]) MethodInvoker.invokeStaticByName("android.telephony.SubscriptionManager", "getSubId",
                    new Class[]{int.class}, new Object[]{sim}))[0];
        }
    }

    @Override
    public String getPhoneNumber() {
        String string;
        try {
            // Instead of a slot, this uses the default SMS subscription ID, read reflectively from
            // SmsManager, to choose which subscription to query.
            int value = (int) MethodInvoker.invokeStatic(SmsManager.class, "getDefaultSmsSubscriptionId",
                    null);
            Object object = appContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                string = (String) MethodInvoker.invokeVirtual(object, "getSubscriberId", new Class[]{int.class},
                        new Object[]{value});
            } else {
                string = (String) MethodInvoker.invokeVirtual(object, "getSubscriberId", new Class[]{long.class},
                        new Object[]{value});
            }
        } catch (Exception ex) {
            Log2.error("TelephonyCapabilityProvider","getSubscriberId", ex);
            // Falls back to the parent's slot-less lookup, which also checks READ_PHONE_STATE.
            string = getSubscriberId();
        }
        return string;
    }
}
