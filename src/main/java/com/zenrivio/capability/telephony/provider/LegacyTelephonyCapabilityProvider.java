/*
 * Answers telephony queries for SIM slot 0 only, through the platform TelephonyManager. Each
 * per-slot method hands slot 0 to its slot-less counterpart. Any other slot gets null, zero or
 * SIM_STATE_UNKNOWN, and so does any lookup where the telephony service comes back null. Reading
 * the subscriber ID first checks for READ_PHONE_STATE. The provider reports itself available only
 * below API 21.
 */
package com.zenrivio.capability.telephony.provider;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;

import com.zenrivio.capability.telephony.TelephonyCapability;
import com.zenrivio.utils.PermissionUtil;

/**
 * Class to provide SIM card capability functions. This is default class and only get one SIM card
 * info.
 */
public class LegacyTelephonyCapabilityProvider implements TelephonyCapability {
    /**
     * Held as the application context rather than the caller's context, so the provider keeps no
     * reference to an activity; the subclass uses it for its own reflective service lookups.
     */
    protected final Context appContext;

    /**
     * The attribute set is accepted but not read.
     */
    public LegacyTelephonyCapabilityProvider(Context context, AttributeSet attributeSet) {
        appContext = context.getApplicationContext();
    }

    @Override
    public String getCapabilityName() {
        // Fixed identifier returned as the capability name.
        return "mfe:TelephonyCapability";
    }

    @Override
    public int getSimCountForSlot(int sim) {
        if (sim == 0) {
            return getSimCount();
        }
        return 0;
    }

    @Override
    public int getSimCount() {
        TelephonyManager manager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        return manager != null ? manager.getSimState() : 0;
    }

    @Override
    public String getLine1NumberForSlot(int sim) {
        if (sim == 0) {
            return getLine1Number();
        }
        return null;
    }

    @Override
    public String getLine1Number() {
        TelephonyManager manager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        return manager != null ? manager.getLine1Number() : null;
    }

    @Override
    public String getSubscriberIdForSlot(int sim) {
        if (sim == 0) {
            return getSubscriberId();
        }
        return null;
    }

    @Override
    public String getSubscriberId() {
        String phoneNumber = null;

        // Without READ_PHONE_STATE the TelephonyManager is never touched and null is returned;
        // with it, null still comes back if the service lookup yields null.
        if (PermissionUtil.hasPermission(appContext, Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager manager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            return manager != null ? manager.getSubscriberId() : phoneNumber;
        }
        return phoneNumber;
    }

    @Override
    public String getPhoneNumber() {
        return getSubscriberId();
    }

    @Override
    public int getSimStateForSlot(int sim) {
        if (sim == 0) {
            return getSimState();
        }
        // Slots other than 0 are not queried at all and report SIM_STATE_UNKNOWN.
        return TelephonyManager.SIM_STATE_UNKNOWN;
    }

    @Override
    public int getSimState() {
        TelephonyManager manager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        return manager != null ? manager.getPhoneType() : TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public String getSerialNumberForSlot(int sim) {
        if (sim == 0) {
            return getSerialNumber();
        }
        return null;
    }

    @Override
    public String getSerialNumber() {
        TelephonyManager manager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        return manager != null ? manager.getSimSerialNumber() : null;
    }

    @Override
    public boolean isAvailable() {
        // True only on API levels below 21 (Lollipop), the reverse of the subclass's check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Single SIM provider: always returns 1.
     */
    @Override
    public int getNetworkType() {
        return 1;
    }

    public int getNetworkType2() {
        TelephonyManager manager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        return manager != null ? manager.getNetworkType() : TelephonyManager.NETWORK_TYPE_UNKNOWN;
    }
}
