package com.ixsarix.licensing;

import android.content.Context;

import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.license.FeatureChecker2;
import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.product.ProductInfo;
import com.zenrivio.vsm.sdk.VirusScanManager;
import com.zenrivio.vsm.sdk.VsmThreatMgr;
import com.zenrivio.wsstorage.StateManager;

public class ProtectionStatus {

	private Context context;
	private StateManager settings;
	private static ProtectionStatus instance = null;
    private FeatureChecker2 statusProvider;
	
	public ProtectionStatus(Context c) {
		context = c.getApplicationContext();
		settings = getSettings();
	}

	/**
	 * The first context is kept; later calls return the same instance whatever context they pass.
	 */
	public static ProtectionStatus getInstance(Context c) {
		if (instance == null)
			instance = new ProtectionStatus(c);
		return instance;
	}

	public VsmThreatMgr getThreatManager() {
		return (VsmThreatMgr) VirusScanManager.getInstance(context).getManager("sdk:ThreatMgr");
	}

	public StateManager getSettings() {
		return StateManager.getInstance(context);
	}
	
    public FeatureChecker2 createScanner() {
    	FeatureChecker2 statusProvider = new ComponentRegistrar(context);
    	return statusProvider;
    }
	/**
	 * A missing threat manager gives -1, so only a zero threat count together with mode 1 or 2
	 * counts as enabled.
	 */
	public boolean isProtectionEnabled() {
		int mode = getMode();
		
		if (getThreatState() == 0
				&& (mode == 1 || mode == 2)) {
			return true;
		} else
			return false;

	}
	
	 public int getMode() {
		 return settings.getMlsPromoState();
	 }

	public boolean isScanActive() {
		statusProvider = createScanner();
		if (statusProvider.getSubscriptionType() == 3 || statusProvider.getSubscriptionType() == 4)
			return true;
		else
			return false;
	}

	public boolean isFlexUser() {
		return PreferenceUtils.getBoolean(context, "user_flex");
	}

	public int getThreatState() {
		VsmThreatMgr threatMgr = getThreatManager();
		int count = -1;
		if (threatMgr == null)
			return count;
		count = threatMgr.getCount();
		return count;
	}

	/**
	 * Writes mode 2 only for non-flex users with no scan running and zero threats. A current mode
	 * of 2 is rewritten unchanged and still returns true.
	 */
	public boolean applyFlexDefault() {
		boolean updated = false;
		boolean isScanActive = isScanActive();
		
		if (!isFlexUser() && !isScanActive && getThreatState() == 0
				&& (getMode() == 4 || getMode() == 2)) {
			settings.setMlsPromoState(2);
			updated = true;
		}
		return updated;
	}

	
	public String getProductVersion(){
		return ProductInfo.getString(context, "product_fullVersion");
	}

	/**
	 * The promo banner shows in mode 2, the state applyFlexDefault arms and MLSPromoCheckFragment
	 * counts as displayed when it moves on to 3.
	 */
	public boolean shouldDisplayBanner() {
		return getMode() == 2;
	}
}
