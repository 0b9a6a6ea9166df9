/*
 * A promotion banner that watches device scans and decides when to start the promotion flow.
 * onStart attaches a scan listener and refreshes the banner from ProtectionStatus, and onStop
 * detaches it. Threats from the initial device scan, a qualifying refresh and a tap on the banner
 * all lead to showMlsActivation, which writes the promotion state into StateManager and marks
 * MlsPromoLauncher pending. Without telephony only a tap has an effect, which is the no-connection
 * dialog.
 */
package com.ixsarix.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.DialogBuilderFactory;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.fragment.toolkit.BannerFragment;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.utils.InitScanController;
import com.zenrivio.vsm.core.scan.ScanRequest;
import com.zenrivio.vsm.sdk.ScanMgr;
import com.zenrivio.vsm.sdk.VirusScanManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.licensing.ProtectionStatus;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.List;

public class MLSPromoBannerFragment extends BannerFragment {
	/**
	 * Fetched in onStart and may be null, so onStop removes the listener only when a manager was
	 * found.
	 */
	private ScanMgr scanManager;

	/**
	 * Set once any scan reports threats, whatever its name; after that, refreshState no longer
	 * starts the promotion in this fragment.
	 */
	private boolean virusScanTriggered;
	private final String logTag = MLSPromoBannerFragment.class.getSimpleName();
	private ScanMgr.ScanListener scanListener = new ScanMgr.ScanListener() {

		@Override
		public void onScanStarted(ScanMgr.ScanTask scanTask) {
		}

		// Only threats from the request named DeviceScanInitial start the promotion, and only
		// while protection is enabled. The name falls back to unknown when the request is not a
		// ScanRequest.
		@Override
		public void onThreatsFound(ScanMgr.ScanTask scanTask, int iNumThreats,
				List<Threat> iScanThreats) {
			ProtectionStatus mPromostatus = ProtectionStatus
					.getInstance(getActivity());

			if (getActivity() != null) {
				virusScanTriggered = true;
				String scanId = "unknown";
				if (scanTask.getRequest() instanceof ScanRequest) {
					scanId = ((ScanRequest) scanTask.getRequest()).name;
				}

				if (Log2.isLoggable(logTag, Log.DEBUG)) {
					Log2.debug(logTag, " : OnFinish : MLS Display state: "
							+ mPromostatus.getMode() + " threat count: "
							+ ProtectionStatus.getInstance(getActivity()).getThreatState()
							+ "Trigger: " + scanId);
				}

				if (mPromostatus.isProtectionEnabled()
						&& scanId.equals("DeviceScanInitial")) {
					showMlsActivation(false);
				}
			}
		}

		@Override
		public void onScanFinished(ScanMgr.ScanTask scanTask) {
		}

		@Override
		public void onObjectScanned(ScanMgr.ScanTask scanTask, ScanObj scanObj) {
		}

		@Override
		public void onObjectResult(ScanMgr.ScanTask scanTask, ScanObj scanObj,
				int iScanResult) {
		}

		@Override
		public void onThreat(ScanMgr.ScanTask scanTask, Threat scanThreat) {
		}
	};


	/**
	 * Starts the promotion when threat state is 0, mode is 1, no scan has reported threats and the
	 * init-scan flag is 2 or 3. Separately, shouldDisplayBanner decides visibility, and setHidden
	 * is called only when the current hidden state disagrees. Example: shouldDisplayBanner true
	 * while hidden gives setHidden(false).
	 */
	private void refreshState() {
		ProtectionStatus providerStatus = ProtectionStatus
				.getInstance(getActivity());

		InitScanController scanCtrl = InitScanController
				.getInstance(getActivity());

		int initScanStatus = scanCtrl.getScanFlag();
		int threatState = providerStatus.getThreatState();
		int mlsState = providerStatus.getMode();

		if (threatState == 0
				&& mlsState == 1
				&& !virusScanTriggered
				&& (initScanStatus == 3 || initScanStatus == 2)) {
			showMlsActivation(false);
		}

		boolean mlsPromoActive_LowPriority = providerStatus
				.shouldDisplayBanner();

		boolean visible = (mlsPromoActive_LowPriority) ? true : false;

		if (visible == isHidden()) {
			setHidden(!visible);
		}

		if (Log2.isLoggable(logTag, Log.DEBUG)) {
			Log2.debug(logTag, "RefreshFragment: MLS Display state: " + mlsState
					+ " threat count: " + threatState + " initScanStatus: "
					+ initScanStatus + " isMlsPromoVirusScanTriggered: "
					+ virusScanTriggered + "ShouldDisplayBanner: "
					+ mlsPromoActive_LowPriority);
		}

	}

	/**
	 * Flex users or an active scan set promotion state 5 and stop there. Otherwise the state
	 * becomes 3, the launch count resets to 0, the displayed count goes up by one and the launcher
	 * is marked pending. Example: a stored displayed count of 2 becomes 3.
	 */
	private void showMlsActivation(final boolean isUserInitiated) {
		boolean telephonyAvailable = CommonPhoneUtils
				.isTelephonyAvailable(getActivity());
		// Without telephony nothing is stored; only a user tap gets dialog 1.
		if (!telephonyAvailable) {
			if (isUserInitiated) {
				showDialog(1);
			}

			return;
		}
		StateManager stateMgr = StateManager.getInstance(getActivity());
		ProtectionStatus mPromostatus = ProtectionStatus
				.getInstance(getActivity());

		boolean isScanActive = mPromostatus.isScanActive();
		if (mPromostatus.isFlexUser() || isScanActive) {
			stateMgr.setMlsPromoState(5);
		} else {
			stateMgr.setMlsPromoState(3);
			stateMgr.setMlsPromoLaunchCount(0);
			int mlsPromoDisplayedCount = stateMgr.getMlsPromoDisplayedCount();
			mlsPromoDisplayedCount++;
			stateMgr.setMlsPromoDisplayedCount(mlsPromoDisplayedCount);

			MlsPromoLauncher.getInstance().setPending(true);

			if (Log2.isLoggable(logTag, Log.DEBUG)) {
				Log2.debug(logTag,
						"callMLSActivationPage, MlsPromoDisplayedCount: "
								+ mlsPromoDisplayedCount);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (Log2.isLoggable(logTag, Log.DEBUG)) {
			Log2.debug(logTag, " : OnStop : MLS Display state: "
					+ ProtectionStatus.getInstance(
							getActivity()).getMode()
					+ " threat count: "
					+ ProtectionStatus.getInstance(getActivity()).getThreatState());
		}

		if (scanManager != null) {
			scanManager.removeScanListener(scanListener);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		// A tap hides the banner and starts the promotion as user-initiated, so missing telephony
		// surfaces as the dialog.
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setHidden(true);
				showMlsActivation(true);
			}
		});

		final int mode = ProtectionStatus.getInstance(
				getActivity()).getMode();
		// For modes 1, 4 and 2 the decor content is inflated by a runnable posted to the UI thread
		// instead of inline; the host must be a BaseActivity.
		if (mode == 1
				|| mode == 4
				|| mode == 2) {

			UiThread.post(new Runnable() {
				@Override
				public void run() {

					((BaseActivity) getActivity())
							.inflateDecorContentView(
									5,
									ResourceIds.LayoutRes.mls_promo_banner_activity);

				}
			});
		}
		return v;

	}

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);

		// Keys used by the inherited banner code to identify this feature.
		featureKey = "mlspromo";
		featureName = "mlspromobanner";
		layoutResId = ResourceIds.LayoutRes.mls_promo_banner;
	}

	/**
	 * Returns null while the activity is finishing. Only id 1 has a message; any other id leaves
	 * the message empty and also yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (getActivity().isFinishing()) {
			return null;
		} else

		{

			super.onCreateDialog(id);

			Dialog retVal = null;

			String msg = "";

			switch (id) {

			case 1:
				msg = getString(ResourceIds.StringRes.ws_error_no_internet);
				break;
			default:
				break;
			}

			if (!TextUtils.isEmpty(msg)) {
				DialogBuilderFactory.DialogBuilder builder = new DialogBuilderFactory.DialogBuilder(
						getActivity());
				retVal = builder
						.setTitle(
								StateManager.getInstance(getActivity())
										.getApplicationName()).setMessage(msg)
						.setPositiveButton(ResourceIds.StringRes.btn_close,
								1,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface d,
											int arg1) {
										d.dismiss();
									}
								}).create();

				// Back dismisses the dialog directly; returning false leaves the key event
				// unconsumed.
				retVal.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						switch (keyCode) {
						case KeyEvent.KEYCODE_BACK:
							dialog.dismiss();
							break;
						default:
							break;
						}
						return false;
					}
				});

				// the no-connection dialog cannot be cancelled
				if (id == 1)
					retVal.setCancelable(false);

			}

			return retVal;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		if (Log2.isLoggable(logTag, Log.DEBUG)) {
			Log2.debug(logTag, "onStart");
		}

		scanManager = (ScanMgr) VirusScanManager.getInstance(
				getActivity()).getManager("sdk:DeviceScanMgr");

		if (scanManager != null) {
			scanManager.addScanListener(scanListener);
		}
		refreshState();

	}

	/**
	 * Posts a call that sets decor feature 5 on the host, which is cast to BaseActivity.
	 */
	@Override
	public void onPause() {
		super.onPause();
		UiThread.post(new Runnable() {
			@Override
			public void run() {
				((BaseActivity) getActivity())
						.setDecorFeature(5);
			}
		});

	}

}
