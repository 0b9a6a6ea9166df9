/*
 * Shows the consent screen whenever it is needed while this fragment is visible. Lifecycle
 * callbacks, license changes, edits to selected keys in the "datam.cfg" storage, and threat
 * additions and removals all call showConsentDialog. That method posts a check to the UI thread
 * and launches the dialog activity only if DataReportChecker.shouldShowConsent returns true.
 * Listeners are added in onStart and removed in onStop, so these callbacks only arrive between
 * those two calls. If the dialog comes back cancelled (result code 0), a MainActivity host is
 * closed through finishWithFlag(true).
 */
package com.quavevex.suite.fragments;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.app.GuideIntentFactory;
import com.zenrivio.app.MainActivity;
import com.zenrivio.license.Component;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.datareport.DataReportChecker;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.vsm.sdk.VirusScanManager;
import com.zenrivio.vsm.sdk.VsmThreatMgr;

import java.util.List;

public class MonetizationConsentFragment extends BaseFragment implements EditableStorage.ChangeListener, Component, VsmThreatMgr.ThreatEventCallback {

	/**
	 * Attaches this fragment to three event sources: license changes, threat events and storage
	 * key changes. The threat manager lookup can return null, so that callback is added only when
	 * a manager exists. The storage cast assumes "datam.cfg" is an EditableStorage.
	 */
	private void registerListeners() {
		ComponentRegistrar registrar = new ComponentRegistrar(getContext());
		registrar.register(this);
		VsmThreatMgr vsmThreatMgr = (VsmThreatMgr) VirusScanManager.getInstance(getContext())
				.getManager("sdk:ThreatMgr");
		if (vsmThreatMgr != null) {
			vsmThreatMgr.addEventCallback(this);
		}
		StorageManagerDelegate storageManager = new StorageManagerDelegate(getContext());
		EditableStorage storage = (EditableStorage) storageManager.getStorage("datam.cfg");
		storage.addListener(this);
	}

	/**
	 * May be called from any callback, and each call posts its own Runnable. Several events in a
	 * row can therefore queue several checks, and each check re-reads shouldShowConsent when it
	 * runs.
	 */
	private void showConsentDialog() {
		UiThread.post(new Runnable() {
			@Override
			public void run() {
				boolean isGDPR = DataReportChecker.shouldShowConsent(getContext());
				if (isGDPR) {
					try {
						Intent i = GuideIntentFactory.create(getContext(), "mcafee.intent.action.consent_dialog");
						i.putExtra("trigger_name", "main_screen");
						// SINGLE_TOP with CLEAR_TOP reuses a dialog activity that is already at
						// the top rather than stacking another copy when several checks fire.
						i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// Request code 1002 is the value onActivityResult matches to recognise
						// this dialog's result.
						startActivityForResult(i, 1002);
					} catch (Exception e) {
						// the consent dialog is optional; failures to launch it are ignored
					}
				}
			}
		});
	}

	/**
	 * Undoes registerListeners source by source, with the same null guard on the threat manager.
	 */
	private void unregisterListeners() {
		ComponentRegistrar registrar = new ComponentRegistrar(getContext());
		registrar.unregister(this);

		VsmThreatMgr vsmThreatMgr = (VsmThreatMgr) VirusScanManager
				.getInstance(getContext())
				.getManager("sdk:ThreatMgr");
		if (vsmThreatMgr != null) {
			vsmThreatMgr.removeEventCallback(this);
		}
		StorageManagerDelegate storageManager = new StorageManagerDelegate(getContext());
		EditableStorage storage = (EditableStorage) storageManager.getStorage("datam.cfg");
		storage.removeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		showConsentDialog();
		Log2.debug("MonetizationConsentFragment", "onResume");
	}

	@Override
	public void onStart() {
		// Listeners are attached before super.onStart, so changes that arrive during the start are
		// not missed.
		registerListeners();
		super.onStart();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (Log2.isLoggable("MonetizationConsentFragment", Log.DEBUG)) {
			Log2.debug("MonetizationConsentFragment", "onCustomActivityResult, requestCode = " + requestCode);
		}
		// Only a cancelled result (0) from the consent request acts here. An accepted or other
		// result leaves the host running, and a host that is not a MainActivity is left alone.
		if (requestCode == 1002 && resultCode == 0) {
			// The consent dialog was cancelled
			FragmentActivity activity = getActivity();
			if (activity != null && activity instanceof MainActivity) {
				((MainActivity)activity).finishWithFlag(true);
			}
		}
	}

	@Override
	public void onStorageChanged(EditableStorage editableStorage, String key) {
		// Only these three storage keys trigger a new consent check. Changes to any other key in
		// the storage are ignored.
		if ("monetization_acc_status".equals(key)
				|| "feature_switch".equals(key)
				|| "consent_mainscreen".equals(key)){
			showConsentDialog();
		}
	}

	@Override
	public void onThreatAdded(Threat threat) {
		showConsentDialog();
	}

	/**
	 * A replaced threat does not change the threat count, so no check is posted, unlike an add or
	 * a remove.
	 */
	@Override
	public void onThreatReplaced(Threat oldThreat, Threat updatedThreat) {

	}

	@Override
	public void onThreatRemoved(Threat threat) {
		showConsentDialog();
	}

	@Override
	public List<String> getKeys() {
		return null;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Listeners are removed after super.onStop, mirroring the order used in onStart.
		unregisterListeners();
	}

	@Override
	public void onLicenseChanged() {
		showConsentDialog();
	}
}
