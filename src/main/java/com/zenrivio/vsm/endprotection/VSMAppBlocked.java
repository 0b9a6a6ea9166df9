/*
 * Full-screen activity shown when an app is blocked because of a detected threat. It overrides
 * base-class hooks for remove, details, allow, close and settings. EndProtectionMgr.onBlock calls
 * the static launch(), which stores the package in a static field and starts the screen in a new
 * task. From onCreate to onDestroy the activity is registered with EndProtectionMgr and as a
 * threat event callback. It finishes itself when the blocked app's threat goes away: on a removal
 * event, on a successful delete, or when onResume finds no threat record. Screen views and single
 * removals are reported through ReportBuilder and ReportManager2.
 */
package com.zenrivio.vsm.endprotection;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.zenrivio.actionbar.ActionBarCallbacks;
import com.zenrivio.activityplugins.ActivityPluginCallbacks;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.GuideIntentFactory;
import com.zenrivio.app.ToastFactory;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.ActivityResultBroker;
import com.zenrivio.endprotection.AbsAppBlocked;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.config.Settings2;
import com.zenrivio.vsm.core.util.PackageLabelHelper;
import com.zenrivio.vsm.sdk.VirusScanManager;
import com.zenrivio.vsm.sdk.VsmThreatMgr;
import com.zenrivio.vsmandroid.AlertDetails;
import com.zenrivio.widget.TextView;

import java.util.List;

public class VSMAppBlocked extends AbsAppBlocked implements View.OnClickListener,
		ActionBarCallbacks, ActivityPluginCallbacks, VsmThreatMgr.ThreatEventCallback {
	/**
	 * Fetched in onCreate and kept so that onDestroy unregisters the same instance it registered.
	 */
	private VsmThreatMgr threatMgr = null;
	/**
	 * Static so that launch() can set it before any instance exists; every instance shares it, and
	 * it holds the last launched package.
	 */
	private static String blockedPackage = null;

	/**
	 * Reports a screen view of the block screen once per onCreate.
	 */
	private void reportWhoaScreen(final Context context) {
		ReportBuilder.reportScreen(context, "Security Scan - Whoa",
				"Security", null, null, null);
		Log2.debug("REPORT", "reportScreenWhoa");
	}

	private void reportRemoveOne(final Context context, final Threat threatInfo) {
		ReportManager2 reportMgr = new ReportManagerDelegate(context);

		// Nothing is reported when reporting is unavailable or the threat is already gone (null).
		if (!reportMgr.isAvailable2() || threatInfo == null) {
			return;
		}

		String label = null;
		Report report = ReportBuilder.create("event");
		report.putField("event", "security_scan_remove_one");
		report.putField("category", "Security Scan");
		report.putField("action",
				"Remove One");
		report.putField("feature", "Security");
		report.putField("interactive", "true");
		report.putField("userInitiated", "true");
		report.putField("desired", "true");

		// App name, version and package fields are added only for APP threats; for other types
		// label stays null and the label field is skipped.
		if (threatInfo.getContentType().equals(ContentType.APP.getTypeString())) {
			label = "Application";
			final String pkgName = threatInfo.getObjectId();
			String name = PackageLabelHelper.getAppName(context, pkgName);
			String version = PackageLabelHelper.getAppVersion(context, pkgName);
			report.putField("&cd13", name);
			report.putField("&cd14", version);
			report.putField("&cd15", pkgName);
		}

		if (label != null) {
			report.putField("label", label);
		}
		report.putField("&cd26", threatInfo.getThreatName());
		report.putField("&cd27", threatInfo.getType().toString());


		reportMgr.report2(report);
		Log2.debug("REPORT", "VSMAppBlocked reportEventRemoveOne");
	}

	public static void launch(final Context ctx, final String pkgName) {
		// Set before the activity starts so that the static field matches the package placed in
		// the intent extra.
		blockedPackage = pkgName;
		final Intent intent = GuideIntentFactory.createIntent(ctx, "mcafee.intent.action.vsm.VSMAppBlocked");
		intent.putExtra(
				"com.zenrivio.endprotection.AbsAppBlocked.pkg", pkgName);
		// A new-task flag is needed when ctx is not an Activity, as with the manager's context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	@Override
	protected void onCustomActivityResult(int requestCode, int resultCode, Intent data) {
		if (Log2.isLoggable("VSMAppBlocked", Log.DEBUG)) {
			Log2.debug("VSMAppBlocked", ".onCustomActivityResult " + requestCode + " " + resultCode);
		}

		// Every result goes to the shared ActivityResultBroker, with no local handling.
		ActivityResultBroker.getInstance().deliverResult(requestCode, resultCode, data);
	}

	@Override
	public void onThreatAdded(Threat info) {
	    // do nothing
	}

	@Override
	public void onThreatReplaced(Threat old, Threat info) {
	    // do nothing
	}

	@Override
	protected void onRemove(String pkg) {
		// Builds the APP key for the package, then reports before starting the delete so that the
		// threat record is read before the action can remove it.
		final String threatKey = Threat.buildKey(
				ContentType.APP.getTypeString(), pkg);
		VsmThreatMgr threatMgr = (VsmThreatMgr)VirusScanManager.getInstance(this).getManager("sdk:ThreatMgr");

		if(threatMgr != null) {
			reportRemoveOne(getApplicationContext(), threatMgr.getThreat(threatKey));

			threatMgr.performAction("delete",
					threatKey, VSMAppBlocked.this,
					new VsmThreatMgr.ThreatActionCallback() {
						@Override
						public void onActionResult(String key, final boolean success) {
							// Posts to the UI thread because finish() and the toast touch the UI,
							// whatever thread delivers the result.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (success) {
										VSMAppBlocked.this.finish();
									} else {
										// Uses the threatMgr local from onRemove, which hides the
										// field. If the threat is gone, the message is formatted
										// with an empty app name.
										Threat threatInfo = threatMgr.getThreat(threatKey);
										String appName = "";
										if (threatInfo != null) {
											appName = threatInfo.getObjectName();
										}

										String fmt = getResources().getString(R.string.vsm_str_fail_to_remove_threat, appName);
										ToastFactory.createWithText(VSMAppBlocked.this, fmt, Toast.LENGTH_SHORT).show();
									}
								}
							});
						}

					});
		}
	}

	@Override
	public void onThreatRemoved(final Threat ti) {
		// Compares against the static blockedPackage rather than this instance's packageName.
		if (ti != null && blockedPackage != null) {
			if (blockedPackage.equals(ti.getObjectId())) {
				finish();
			}
		}
	}

	@Override
	public List<String> getContentTypes() {
		return null;
	}

	@Override
	protected void onSettings() {
		Intent intent = GuideIntentFactory.createIntent(this, "mcafee.intent.action.settings.vsm");
		startActivity(intent);
	}

	@Override
	protected void onDetails() {
		VsmThreatMgr threatMgr = (VsmThreatMgr)VirusScanManager.getInstance(this).getManager("sdk:ThreatMgr");

		if(threatMgr != null) {
			// Looks up the threat for this screen's packageName; AlertDetails receives whatever
			// getThreat returns, including null.
			AlertDetails.dispatchThreatAction(this,
                    threatMgr.getThreat(Threat.buildKey(ContentType.APP.getTypeString(), packageName)));
		}
	}

	@Override
	protected void onAllow() {
		// Calling getInstance here never throws, because the activity itself is a non-null
		// Context.
		EndProtectionMgr mgr = EndProtectionMgr.getInstance((Context) this);
		mgr.allow(packageName);
	}

	@Override
	protected void onClose() {
		EndProtectionMgr mgr = EndProtectionMgr.getInstance((Context) this);
		mgr.closeBlockScreen();
	}

	@Override
	protected void onDismiss() {
		// nothing to do
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Settings2 cfg = Settings2.getInstance(getApplication());
		// Hides the settings link but keeps its space, since INVISIBLE does not collapse the
		// layout.
		if (cfg.isSettingsHidden()) {
			TextView tvGotoSettings = (TextView) findViewById(R.id.settings_link);
			tvGotoSettings.setVisibility(View.INVISIBLE);
		}

		EndProtectionMgr mgr = EndProtectionMgr.getInstance(this);
		// Registers with the manager so that its onThreatRemoved can finish this screen.
		mgr.setActivity(this);

		VirusScanManager sdk = VirusScanManager.getInstance(this);
		threatMgr = (VsmThreatMgr)sdk.getManager("sdk:ThreatMgr");
		if(threatMgr != null) {
			threatMgr.addEventCallback(this);
		}

		reportWhoaScreen(getApplicationContext());
	}

	@Override
	public void onDestroy() {
		EndProtectionMgr mgr = EndProtectionMgr.getInstance(this);
		// Clears the manager's reference before unregistering the callback, so the manager no
		// longer holds a destroyed activity.
		mgr.setActivity(null);
		if(threatMgr != null) {
			threatMgr.removeEventCallback(this);
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		//checking if threat key still exists
		VirusScanManager sdk = VirusScanManager.getInstance(this);
		VsmThreatMgr threatMgr = (VsmThreatMgr)sdk.getManager("sdk:ThreatMgr");
		if(threatMgr != null) {
			// Uses the packageName this instance was opened for, not the static blockedPackage.
			String threatKey = Threat.buildKey(ContentType.APP.getTypeString(), packageName);
			if(threatMgr.getThreat(threatKey) == null) {
				//if threat does not exist, finish activity
				finish();
			}

		}
	}
}
