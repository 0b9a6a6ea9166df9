/*
 * Shows a banner about the initial scan at most once across launches. onResume keeps it hidden if
 * the "mms:KEY_SHOWN_BEFORE" default preference is already true, and otherwise runs
 * onLicenseChanged. That method sets the title from which scans are enabled and, when a scan is
 * enabled and licensed, sets the flag, shows the banner and hides it after five seconds. The
 * license observer is registered in onStart and removed in onStop, so the check also reruns on
 * license changes while the fragment is started.
 */
package com.quavevex.suite.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.android.collect.UiThread;
import com.zenrivio.fragment.toolkit.BannerFragment;
import com.zenrivio.license.Component;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.license.FeatureChecker2;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.utils.InitScanController;

public class InitialActionBannerFragment extends BannerFragment implements Component {

	@Override
	public void onResume() {
		super.onResume();
		Activity activity = getActivity();
		if (activity != null) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
			// onLicenseChanged writes this flag the first time it shows the banner. After that,
			// the banner stays hidden on every later resume.
			if (pref.getBoolean("mms:KEY_SHOWN_BEFORE", false)) {
				// Already shown before, keep the banner hidden
				setBannerHidden(true);
			} else {
				onLicenseChanged();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		new ComponentRegistrar(getActivity()).unregisterLicenseObserver(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, parent, savedInstanceState);
		setRiskLevel(RiskLevel.Info);
		return view;
	}

	/**
	 * The title follows which scans are enabled. With both false, the title keeps its earlier
	 * value, the generic initial_scan text set in onInitializeAttributes.
	 */
	public void updateScanLabel(boolean vsmEnabled, boolean aaEnabled) {

		Activity activity = getActivity();
		if (activity != null) {
			// For example, vsmEnabled true and aaEnabled false gives the initial_scan_vsm title.
			if (vsmEnabled && aaEnabled) {
				title = activity.getText(com.zenrivio.resources.ResourceIds.StringRes.initial_scan);
			} else if (vsmEnabled) {
				title = activity.getText(com.zenrivio.resources.ResourceIds.StringRes.initial_scan_vsm);
			} else if (aaEnabled){
				title = activity.getText(com.zenrivio.resources.ResourceIds.StringRes.initial_scan_ap);
			}
			setTitle(title);
		}
	}

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		title = context.getText(com.zenrivio.resources.ResourceIds.StringRes.initial_scan);
		// The user cannot dismiss it. It is hidden by the delayed task posted in onLicenseChanged.
		dismissible = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// This registration is paired with the removal in onStop.
		new ComponentRegistrar(getActivity()).registerLicenseObserver(this);

	}


	@Override
	public void onLicenseChanged() {
		Activity activity = getActivity();
		if (activity != null) {
			boolean vsmEnabled = InitScanController.getInstance(activity).isScanEnabled();
			boolean aaEnabled = AppPrivacyManager.getInstance(activity).isEnabled();
			updateScanLabel(vsmEnabled, aaEnabled);
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
			boolean b = pref.getBoolean("mms:KEY_SHOWN_BEFORE", false);
			// Both the scan state and the license are checked, but separately. For example, an
			// enabled privacy scan with only "vsm" licensed still shows the banner.
			if (!b && (aaEnabled || vsmEnabled)) {
				FeatureChecker2 fc = new ComponentRegistrar(activity);
				if (fc.isFeatureEnabled("vsm") || fc.isFeatureEnabled("aa")){
					// The flag is committed before showing. Any later call then finds it set and
					// falls through to the final hide, so a license change within the five seconds
					// hides the banner early.
					pref.edit().putBoolean("mms:KEY_SHOWN_BEFORE", true).commit();
					setBannerHidden(false);
					UiThread.postDelayed(new Runnable() {
						@Override
						public void run() {
							setBannerHidden(true);
						}
					}, 5000L); // give it 5 seconds to hide banner
					return;
				}
			}
		}
		// Every path except the one that shows the banner reaches this line: no activity, already
		// shown, neither scan enabled, or neither feature licensed.
		setBannerHidden(true);
	}
}
