/*
 * Starts the first-run app-privacy and device scans when the fragment is created. onAttach caches
 * the application context and registers a license observer. onCreate then runs
 * startInitialScanIfNeeded. The privacy scan starts on a background task after a one-second wait.
 * The device scan may first ask the user for quick or full through dialog 0. On submit, the choice
 * is stored, progress dialog 1 shows while OdsType is saved, and the scan thread starts. That
 * thread waits one second and then either opens the permission guide, whose result resumes the
 * scan in onActivityResult, or runs doVsmInitialScan. doVsmInitialScan can wait for the first
 * update before it applies the scan config and starts a background device scan. A static flag,
 * true while a VSM thread runs, is checked before another one starts.
 */
package com.quavevex.suite.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.app.AppDialog;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.GuideIntentFactory;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.license.Component;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.product.ProductInfo;
import com.zenrivio.utils.InitScanController;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.utils.ScanUtils;
import com.zenrivio.vsm.config.InitialScanSettings;
import com.zenrivio.vsm.config.Settings2;
import com.zenrivio.vsm.core.scan.ScanRequest;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.ScanMgr;
import com.zenrivio.vsm.sdk.VirusScanManager;
import com.zenrivio.vsm.storage.PrefStorage;
import com.zenrivio.widget.RadioButton;

import java.util.LinkedList;
import java.util.List;

public class InitialScanMgrFragment extends BaseFragment implements Component {

	private static final String TAG = "InitialScanMgrFragment";

	/**
	 * Worker-thread helpers use this application context rather than the activity. It is set in
	 * onAttach and again in startInitialScanIfNeeded.
	 */
	private Context appContext = null;
	/**
	 * Runs on a TaskExecutor thread after the submit button. It saves the chosen type as OdsType,
	 * then removes progress dialog 1 on the UI thread. Nothing happens if the activity is gone.
	 */
	private Runnable initialScanTask = new Runnable() {
		@Override
		public void run() {
			Activity activity = getActivity();
			if (activity != null) {
				saveOdsType(vsmInitialScanType);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						removeDialog(1);
					}
				});
			}
		}
	};
	/**
	 * Static, so every instance shares it, and a recreated fragment sees a thread started by an
	 * earlier one.
	 */
	private static boolean vsmThreadLaunched = false; // limit to run just one thread to start VSM scan. Note: AA scan thread is always launched.
	/**
	 * Set only by the submit button. Each new instance starts false and asks again while selection
	 * is still needed.
	 */
	private boolean userConfirmed = false;
	/**
	 * The dialog sets 0 for quick and 1 for full.
	 */
	private int vsmInitialScanType;

	// Marks whether a VSM initial scan thread is running.
	private synchronized void setVsmThreadLaunched(boolean launched) {
		vsmThreadLaunched = launched;
	}

	private void showPermissionGuide(String[] permerationsRequired) {
		// Only permissions not yet granted are shown. If none are left, no guide opens. More than
		// one denied permission selects the sms_file texts, and one selects the sms texts.
		String[] filteredArray = PermissionUtil.filterDeniedPermissions(appContext, permerationsRequired);
		if(filteredArray != null && filteredArray.length != 0){
			Bundle extras = new Bundle();
			if(filteredArray.length > 1) {
				extras.putString("title", getString(com.zenrivio.resources.ResourceIds.StringRes.permission_tutorial_title_initial_scan_sms_file));
				extras.putString("description", getString(com.zenrivio.resources.ResourceIds.StringRes.permission_tutorial_description_initial_scan_sms_file));
			} else {
				extras.putString("title", getString(com.zenrivio.resources.ResourceIds.StringRes.permission_tutorial_title_initial_scan_sms));
				extras.putString("description", getString(com.zenrivio.resources.ResourceIds.StringRes.permission_tutorial_description_initial_scan_sms));
			}

			extras.putStringArray("permissions", filteredArray);
			extras.putString("Trigger", "Security Scan");
			Intent i = GuideIntentFactory.createIntent(getActivity(), "mcafee.intent.action.permission_guide");
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtras(extras);
			// The request code must match the 10001 checked in onActivityResult.
			startActivityForResult(i, 10001);
		}
	}

	private String[] getScanPermissions(){
		List<String> permerationlist = new LinkedList<String>();
		Settings2.ScheduleConfig config = Settings2.getInstance(appContext).getScheduleConfig();
		// Example: scanFileIndex 1 or 3 gives [READ_EXTERNAL_STORAGE], and any other value gives
		// an empty array.
		if(config.scanFileIndex == 1 || config.scanFileIndex == 3){
			permerationlist.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}

		return permerationlist.toArray(new String[0]);
	}

	private void pauseBriefly() {
		UiThread.postDelayed(new Runnable() {
			@Override
			public void run() {
				//doing nothing.
			}
		}, 500); 
	}
	
	private void startInitialScanIfNeeded() {
		Activity activity = getActivity();
		if (activity != null) {
			appContext = activity.getApplicationContext();
			// The privacy scan starts independently of the device-scan branch below, even when
			// that branch returns early to show the dialog.
			if (isAaFeatureEnabled() && isAaScanAllowed()) {
				Log2.verbose(TAG, "startInitialScan--AAInitialScan");
				startAaInitialScan();
			}
			if (isVsmFeatureEnabled()) {				
				if (InitialScanSettings.isScanTypeSelectable(activity)) {
					// Ask for the scan type if it needs selection or is unset.
					if (InitialScanSettings.needsScanTypeSelection(activity) || isScanTypeUnset()) {
						if (!userConfirmed) {							
							showDialog(0); // Notify user to choose the scan type
							return;
						} 
					}
					// Reached when no selection is needed or the user confirmed. Nothing starts if
					// the scan is not due or a VSM thread is already running.
					if (shouldLaunchVsmInitialScan() && !isVsmThreadLaunched()) {						
						startVsmScanThread();
					} else {
						pauseBriefly();
					}
				} else {
					if (Log2.isLoggable(TAG, Log.DEBUG)) {
						Log2.debug(TAG, "mVsmScanThreadLaunched: " + isVsmThreadLaunched());
					}
					if (shouldLaunchVsmInitialScan() && !isVsmThreadLaunched()) {
						vsmInitialScanType = InitialScanSettings.getDefaultScanType(activity);
						startVsmScanThread();						
					} else {
						pauseBriefly();
					}

				}
			} else {
				pauseBriefly();
			}
		}
	}

	private void startAaInitialScan(){
		TaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// A one-second delay comes first. An interrupted sleep is only logged, and the
					// scan still starts.
					Thread.sleep(1000);
				} catch (Exception e) {
					Log2.error(TAG,
							"delay to start exception!");
				}
				applyScanProfile(appContext);

			}
		}, 1);
	}

	/**
	 * The flag is set when the task begins and cleared after the permission guide opens or
	 * doVsmInitialScan returns. While it is set, callers checking isVsmThreadLaunched start no
	 * second thread.
	 */
	private synchronized void startVsmScanThread() {
		TaskExecutor.execute(new Runnable() {

			@Override
			public void run() {
				// flip value here to make sure we are at most just running one vsm thread

				setVsmThreadLaunched(true);
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					Log2.error(TAG,
							"delay to start exception!");
				}

				// Without the needed permissions, the guide screen opens instead of scanning, and
				// the scan continues from onActivityResult.
				if(!PermissionUtil.hasAllRuntimePermissions(appContext,getScanPermissions())){
					showPermissionGuide(getScanPermissions());
				} else {
					doVsmInitialScan(appContext);
				}

				setVsmThreadLaunched(false); // reset once done
			}
		}, 1);
	}

	private boolean isAaScanAllowed() {
		AppPrivacyManager apsMgr = AppPrivacyManager.getInstance(appContext);
		int scanMode = apsMgr.getScanMode();
		boolean isVsmAppScannerRunning = apsMgr.isAppScannerRunning();
		// Example: scan mode 2 or 3 gives false. Otherwise the scan is allowed only while the app
		// scanner is not running and the manager is enabled.
		boolean isAppScanAllowed = ((scanMode != 2  && scanMode != 3 )
				&& isVsmAppScannerRunning == false && apsMgr.isEnabled());
		return isAppScanAllowed;
	}


	private boolean isVsmFeatureEnabled() {
		return new ComponentRegistrar(appContext).isFeatureEnabled("vsm");
	}

	// VSM specific methods
	private boolean shouldLaunchVsmInitialScan() {
		boolean shouldLaunch = false;
		// Returns false if the initial scan is disabled, if a running scan is named
		// DeviceScanInitial or is async, or if the flag is 2 or 3. Example: flag -1 with no
		// running scan gives true.
		if (InitScanController.getInstance(appContext).isScanEnabled()) {
			int scanFlag = InitScanController.getInstance(appContext)
					.getScanFlag();
			ScanMgr deviceScanMgr = (ScanMgr) VirusScanManager.getInstance(
					appContext).getManager("sdk:DeviceScanMgr");
			// The running-scan check applies only when the device scan manager exists. Without it,
			// the flag alone decides.
			if (deviceScanMgr != null) {
				ScanMgr.ScanTask scanTask = ScanUtils.getCurrentScan(appContext);
				if (scanTask != null && scanTask.getRequest() instanceof ScanRequest && (((ScanRequest) scanTask.getRequest()).name.equals("DeviceScanInitial") || ((ScanRequest) scanTask.getRequest()).async)) {
					Log2.debug(TAG,
							"It's running...shouldLaunchVSMInitialScan return: false");
					return shouldLaunch;
				}
				Log2.debug(TAG,
						"No running device scan.");
			}
			shouldLaunch = scanFlag != 3
					&& scanFlag != 2;
			if (Log2.isLoggable(TAG, Log.DEBUG)) {
				Log2.debug(TAG, "Status: " + scanFlag
						+ ". shouldLaunchVSMInitialScan return: "
						+ shouldLaunch);
			}
		}
		return shouldLaunch;
	}


	// Check VSM initial scan type to see if is unset/reset
	private boolean isScanTypeUnset() {
		int initScanType = InitScanController.getInstance(appContext)
				.getScanFlag();
		return (initScanType == -1);
	}

	// Check whether the first update has completed
	private boolean isFirstUpdateComplete() {
		return Settings2.getInstance(appContext).getBoolean("APP",
				"FirstUpdateComplete", false);
	}

	private boolean isAaFeatureEnabled() {

		String featureName =  appContext.getResources().getString(
				com.zenrivio.resources.ResourceIds.StringRes.feature_aa);
		return new ComponentRegistrar(appContext).isFeatureEnabled(featureName);

	}

	private synchronized boolean isVsmThreadLaunched() {
		return vsmThreadLaunched;
	}

	private void doVsmInitialScan(Context context) {
		Log2.debug(TAG, "doVSMInitialScan.");
		// The flag is set to 0 before scanning. Since shouldLaunchVsmInitialScan refuses only 2 or
		// 3, this value alone does not block a later launch.
		InitScanController.getInstance(appContext).updateScanFlag(
				0);

		McsUpdateMgr updateMgr = (McsUpdateMgr) VirusScanManager.getInstance(
				appContext).getManager("sdk:McsUpdateMgr");
		// With this preference on, the loop polls every three seconds on the caller's thread. It
		// stops once FirstUpdateComplete is true or the update manager has no current task,
		// whichever comes first. With the preference off, the scan starts at once.
		if (PrefStorage.getBoolean(context, "enable_mcs_for_initial_scan", false)) {
			while (!isFirstUpdateComplete()) {
				Log2.debug(TAG,
						"Initial update is ongoing...");
				try {
					Thread.sleep(3000);
				} catch (Exception ex) {
					Log2.warn(TAG, "sleep exception", ex);
				}
				if (updateMgr.getCurrentTask() == null) {
					break;
				}
			}
			Log2.debug(TAG,
					"doVSMInitialScan initial update completed.");
		}
		startVsmScanService(appContext);
	}

	private void startVsmScanService(Context context) {
		Log2.debug(TAG, "startVSMScanService.");
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "Get mVSMInitialScanType: " + vsmInitialScanType);
		}
		// The stored type decides the config. After submit, it equals the dialog's choice, because
		// the submit handler stores it first.
		vsmInitialScanType = InitialScanSettings.getScanType(context);
		if (vsmInitialScanType == 0) {		
			//Go with quick scan, quick means don't scan file scan.
			Settings2.getInstance(appContext).applyScanConfig(0, null);
		} else if (vsmInitialScanType == 1) {
			//Go with full scan
			Settings2.getInstance(appContext).applyScanConfig(1, null);
		} else {
			//Default, go with full configured scan, means try to use it's configuration.
			Settings2.getInstance(appContext).applyScanConfig(2, null);
		}

		Log2.debug(TAG, "Generate scan request.");
		// When the key is absent, this defaults to true.
		boolean downloadedAPKOnly = ((EditableStorage) new StorageManagerDelegate(context).getStorage("global.misc")).getBoolean("init_scan_download_app_only", true);

		ScanMgr.ScanRequest request = ScanUtils.buildScanRequest(appContext, "DeviceScanInitial", Settings2.getInstance(appContext).getScheduleConfig(), downloadedAPKOnly);
		Log2.debug(TAG, "Get deviceScanMgr.");
		ScanMgr deviceScanMgr = (ScanMgr) VirusScanManager.getInstance(context).getManager("sdk:DeviceScanMgr");
		if (deviceScanMgr != null) {
			Log2.debug(TAG, "Cancel all device scan first.");
			deviceScanMgr.removeTasks(null, true);
			deviceScanMgr.startBackgroundScan(request, null);
		} else {
			Log2.debug(TAG, "Get null deviceScanMgr.");
		}
	}


	/**
	 * Dialog id 1. It shows on submit and is removed by initialScanTask.
	 */
	private Dialog createApplyingProfileDialog() {
		android.app.ProgressDialog dialog = new android.app.ProgressDialog(
				getActivity());
		dialog.setMessage(getActivity().getString(
				com.zenrivio.resources.ResourceIds.StringRes.vsm_scan_profile_applying));
		return dialog;
	}

	private void applyScanProfile(Context context) {
		AppPrivacyManager apsMgr = AppPrivacyManager.getInstance(appContext);
		apsMgr.startInitialScan();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Either result leads to a scan. RESULT_OK first requests the permissions and scans in the
		// callback whether or not they were granted. Any other result scans at once. The scan is
		// posted to TaskExecutor because doVsmInitialScan can block while polling.
		if (requestCode == 10001) {

			final Activity activity = getActivity();
			if (resultCode == Activity.RESULT_OK) {

				PermissionUtil.reportPermissionEvent(appContext, "Security Scan", PermissionUtil.filterDeniedPermissions(appContext, getScanPermissions()), null);

				((BaseActivity) activity).requestPermissions(getScanPermissions(), new BaseActivity.PermissionCallback() {
					@Override
					public void onPermissionsResult(String[] permissions, boolean[] mandatories, String[] permissionResult, boolean[] isGranted) {
						PermissionUtil.reportPermissionEvent(appContext, "Security Scan", permissionResult, isGranted);
						TaskExecutor.post(new Runnable() {
							@Override
							public void run() {
								doVsmInitialScan(activity.getApplicationContext());
							}
						});
						pauseBriefly();
					}
				});

			}else{
				TaskExecutor.post(new Runnable() {
					@Override
					public void run() {
						doVsmInitialScan(activity.getApplicationContext());
					}
				});
				pauseBriefly();
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The context is cached before registering, and onDetach removes the observer using it.
		appContext = context.getApplicationContext();
		new ComponentRegistrar(appContext).registerLicenseObserver(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each creation reruns all checks. The static thread flag and the stored scan flag decide
		// whether a new scan starts.
		startInitialScanIfNeeded();
	}

	@Override
	public void onLicenseChanged() {
	}


	@Override
	public void onDetach() {
		super.onDetach();
		new ComponentRegistrar(appContext).unregisterLicenseObserver(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		// Ids 0 and 1 are the scan-type and progress dialogs shown by this class. Other ids go to
		// the superclass.
		if (id == 0) {
			d = createScanTypeDialog();
		} else if (id == 1) {
			d =createApplyingProfileDialog();
		} else {
			d = super.onCreateDialog(id);
		}
		return d;
	}
	
	private Dialog createScanTypeDialog() {		
		AppDialog b = null;
		final Activity activity = getActivity();
		if (activity != null) {

			AppDialog.Builder builder = new AppDialog.Builder(activity);
			View view = LayoutInflater.from(activity).inflate(
					com.zenrivio.resources.ResourceIds.LayoutRes.vsm_initialscan_setting, null);
			TextView tv = (TextView) view.findViewById(com.zenrivio.resources.ResourceIds.IdRes.title);
			if (tv != null) {
				tv.setText(getResources().getString(
						com.zenrivio.resources.ResourceIds.StringRes.vsm_initialscan_type_selection_content,
						ProductInfo.getConfigString(activity, "product_name")));
			}
			builder.setView(view);
			builder.setIcon(0);
			builder.setCancelable(false);

			final RelativeLayout quickLayout = (RelativeLayout) view
					.findViewById(com.zenrivio.resources.ResourceIds.IdRes.vsm_initialscan_quick);
			final RadioButton quickRBtn = (RadioButton) quickLayout
					.findViewById(com.zenrivio.resources.ResourceIds.IdRes.radioBtn);
			TextView title = (TextView) quickLayout.findViewById(com.zenrivio.resources.ResourceIds.IdRes.title);
			title.setText(com.zenrivio.resources.ResourceIds.StringRes.vsm_initialscan_type_performance);
			TextView summary = (TextView) quickLayout.findViewById(com.zenrivio.resources.ResourceIds.IdRes.summary);
			summary.setText(com.zenrivio.resources.ResourceIds.StringRes.vsm_initialscan_type_performance_tip);

			final RelativeLayout fullLayout = (RelativeLayout) view
					.findViewById(com.zenrivio.resources.ResourceIds.IdRes.vsm_initialscan_full);
			final RadioButton fullRBtn = (RadioButton) fullLayout
					.findViewById(com.zenrivio.resources.ResourceIds.IdRes.radioBtn);
			title = (TextView) fullLayout.findViewById(com.zenrivio.resources.ResourceIds.IdRes.title);
			title.setText(com.zenrivio.resources.ResourceIds.StringRes.vsm_initialscan_type_security);
			summary = (TextView) fullLayout.findViewById(com.zenrivio.resources.ResourceIds.IdRes.summary);
			summary.setText(com.zenrivio.resources.ResourceIds.StringRes.vsm_initialscan_type_security_tip);

			View.OnClickListener l = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Only the two option layouts use this listener, so any other view counts as
					// the full option.
					if (v == quickLayout) {
						quickRBtn.setChecked(true);
						fullRBtn.setChecked(false);
						vsmInitialScanType = 0;
					} else {
						quickRBtn.setChecked(false);
						fullRBtn.setChecked(true);
						vsmInitialScanType = 1;
					}
				}	
			};
			
			// The stored type is preselected: 0 checks quick, and any other value checks full.
			// Example: stored 2 checks full, but the field keeps 2 unless the user clicks an
			// option.
			vsmInitialScanType = InitialScanSettings.getScanType(activity);
			if (Log2.isLoggable(TAG, Log.DEBUG)) {
				Log2.debug(TAG, "mVSMInitialScanType: " + vsmInitialScanType);
			}			
			boolean selected = (vsmInitialScanType == 0) ? true : false;
			quickRBtn.setChecked(selected);
			fullRBtn.setChecked(!selected);
			
			quickLayout.setOnClickListener(l);
			fullLayout.setOnClickListener(l);						
			builder.setTitle(getResources().getString(com.zenrivio.resources.ResourceIds.StringRes.vsm_initialscan_type_selection_title,
							ProductInfo.getConfigString(activity, "product_name")));
			builder.setPositiveButton(com.zenrivio.resources.ResourceIds.StringRes.btn_submit, 0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {							
					// The dialog cannot be cancelled, so this button is the only way forward. It
					// marks the choice confirmed, clears the selection flag and stores the type
					// before showing dialog 1 and starting the work.
					userConfirmed = true;
					InitialScanSettings.setNeedsScanTypeSelection(activity, false);
					if(Log2.isLoggable(TAG, Log.VERBOSE)) {
						Log2.verbose(TAG, "ShowDialog(), setVsmInitScanType = " + vsmInitialScanType);
					}
					InitialScanSettings.setScanType(activity, vsmInitialScanType);
					showDialog(1);
					TaskExecutor.execute(initialScanTask);
					if (shouldLaunchVsmInitialScan() && !isVsmThreadLaunched()) {
						startVsmScanThread();
					} else {
						pauseBriefly();
					}
					dialog.dismiss();
				}
			});								
			b = builder.create();
		}
		return b;
	}
	
	private void saveOdsType(int vsmInitialScanType) {
		// The type is stored as a decimal string, for example 1 becomes "1".
		Settings2.getInstance(appContext).setString("SETTINGS", "OdsType",
				Integer.toString(vsmInitialScanType));
	}
}
