/*
 * Feature gates, each tied to one bit of the ConfigManager feature masks and to optional context
 * conditions. A gate is on when its bits are set in the mask chosen by the caller (current, per
 * licence or persisted) and every one of its conditions passes. shouldDisable also requires the
 * bits in the retained mask, and isPremium adds a paid or premium subscription check.
 */
package com.zenrivio.wsstorage;

import android.content.Context;
import android.os.Build;

import com.zenrivio.utils.ArpChecker;
import com.zenrivio.utils.ContextCondition;
import com.zenrivio.utils.NoRestriction;
import com.zenrivio.utils.SdkVersionCheck;
import com.zenrivio.utils.TelephonyRestriction;
import com.zenrivio.utils.WsStorageCheck;

public enum MSSComponentConfig implements FeatureGate {
	/**
	 * With value 0, hasFlag is true for any mask, and this constant has no conditions, so
	 * isEnabled always returns true for it.
	 */
	EEnabled(0x0L),
	EWS(0x1L),
	/**
	 * A constructor call with no conditions passes an empty array, which areRestrictionsMet treats
	 * as met.
	 */
	EVSM(0x2L, false),
	ESiteAdvisor(0x4L, false),
	ECSF(0x8L, false, TelephonyRestriction.getInstance(0, true)),
	EAppAlert(0x10L, false),
	EAppLock(0x20L, false, NoRestriction.getInstance()),
	EMcAfeeModes(0x40L, false, NoRestriction.getInstance()),
	/**
	 * Both conditions must pass for the dialer gate to be enabled.
	 */
	EDialerProtection(0x80L, false, TelephonyRestriction.getInstance(0, true), SdkVersionCheck.getChecker(Build.VERSION_CODES.JELLY_BEAN_MR1, true)),
	EWiFiProtection(0x100L, false, ArpChecker.getInstance()),
	EBO(0x200L, false),
	EMC(0x400L, false),
	EDM(0x800L, false, SdkVersionCheck.getChecker(24, true)),
	ESC(0x1000L, false),
	EWear(0x2000L, false, WsStorageCheck.getInstance()),
    ENoAds(0x4000L, false);
	
	private long lEnumVal = 0;
	/**
	 * Stays true only for constants built with the one-argument constructor, EEnabled and EWS.
	 */
	private boolean mActivationRequired = true;
	private ContextCondition[] mRestrictions = null;
	
	private MSSComponentConfig(long lVal) {
		lEnumVal = lVal;
	}
	
	private MSSComponentConfig(long lVal, boolean bActivationRequired, ContextCondition...conditions) {
		this(lVal);
		mActivationRequired = bActivationRequired;
		mRestrictions = conditions;
	}
	
	private boolean hasFlag(long flag) {
		// True when every bit of this gate's value is set in flag. For example, EWiFiProtection
		// (0x100) against 0x1F0 gives 0x100 and passes; against 0x0FF it gives 0 and fails.
		return (lEnumVal & flag) == lEnumVal;
	}
	
	private boolean areRestrictionsMet(Context context) {
		if(mRestrictions != null) {
			for(ContextCondition condition : mRestrictions) {
				// Stops at the first failing condition, so later conditions are not evaluated.
				if(!condition.isEnabled(context))
					return false;
			}
		}
		return true;
	}
	
	public boolean isActivationRequired() {
		return mActivationRequired;
	}
	
	@Override
	public boolean isEnabled(Context context) {
		return hasFlag(ConfigManager.getInstance(context).getFeatureFlags()) && areRestrictionsMet(context);
	}
	
	/** Enabled, and by a paid licence. */
	public boolean isPremium(Context context) {
		int type = ConfigManager.getInstance(context).getSubscriptionType();
		return isEnabled(context) && (type == ConfigManager.LICENSE_PAID || type == ConfigManager.LICENSE_PREMIUM);
	}

	public boolean isEnabledAt(Context context, int licenseStatus) {
		return hasFlag(ConfigManager.getInstance(context).getFeatureFlagsForLicense(licenseStatus)) && areRestrictionsMet(context);
	}

	@Override
	public boolean isEnabledPersisted(Context context) {
		return hasFlag(ConfigManager.getInstance(context).getPersistedFeatureFlags()) && areRestrictionsMet(context);
	}
	
	@Override
	public boolean shouldDisable(Context context) {
		// True when the gate is off in the persisted mask, a condition fails, or its bits are
		// missing from the retained mask.
		return !isEnabledPersisted(context) || !hasFlag(ConfigManager.getInstance(context).getRetainedFeatureFlags());
	}
}
