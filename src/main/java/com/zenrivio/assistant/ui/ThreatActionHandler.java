/*
 * Carries out a threat action chosen in the widget. handleIntent reads the threat list and action
 * type from the intent, asks the threat manager to perform the action on each threat, and queues
 * each threat with the floating window manager. For an asynchronous delete it also sends a
 * remove-many report with the threat count and notifies the threat status monitor. Results come
 * back through ThreatActionCallback, which shows a failure toast only for threats that are not
 * apps.
 */
package com.zenrivio.assistant.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.ToastFactory;
import com.zenrivio.assistant.monitor.ThreatStatusMonitor;
import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.ActivityResultBroker;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.vsm.sdk.VirusScanManager;
import com.zenrivio.vsm.sdk.VsmThreatMgr;

import java.util.ArrayList;

/**
 * The handler for threat related action.
 */
public class ThreatActionHandler {
	/** The context. */
	private Context context = null;
	/** The threats. */
	private ArrayList<Threat> threats = new ArrayList<Threat>();

	public ThreatActionHandler() {
	}

   /**
    * Sent only when the report manager is available; the threat count goes in the trigger field.
    */
   private void reportRemoveMany(Context context, int threats ) {
		ReportManager2 reportManager = new ReportManagerDelegate(context);
		if (reportManager.isAvailable2()) {
			Report report = ReportBuilder.create("event");
			report.putField("event", "security_scan_remove_many");
			report.putField("feature", "Security");
			report.putField("trigger", String.valueOf(threats));
			report.putField("category", "Security Scan");
			report.putField("action", "Remove Many");
			report.putField("interactive", "true");
			report.putField("userInitiated", "true");
			report.putField("desired", "true");
			reportManager.report2(report);
			Log2.debug("REPORT", "reportEventWidgetRemoveAll");
		}
	}

   /**
     * Shows a failure toast on the UI thread to notify the user of the failed action.
     */
    private void showFailureToast(final Context context, final Threat threat, final int format) {
        // A zero format means there is no message, so nothing is posted.
        if (format != 0) {
            UiThread.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastFactory.createWithText(context, context.getResources().getString(format, threat.getName())
                            ,0).show();
                }
           });
        }
    }
	
	/**
	 * The threat action callback.
	 */
	private class ThreatActionCallback implements
			VsmThreatMgr.ThreatActionCallback {
		private Threat threat;

        private ThreatActionCallback(Threat threat) {
			this.threat = threat;
		}

		@Override
		public void onActionResult(String action, boolean result) {
			// Example: a failed Trust on a non-app PUP_ADWARE threat picks
			// vsm_str_keep_infected_fail, and on other types vsm_str_keep_infected_invalid. A
			// failed AsyncDelete picks vsm_str_fail_to_remove_threat. Successes, apps and other
			// actions leave 0 and show nothing.
			int toastText = 0;
			
			if (!result && !isApp(threat)) {
				if (action.equals(ActionType.AsyncDelete.getTypeString())) {
					toastText = ResourceIds.string.vsm_str_fail_to_remove_threat;
				} else if (action.equals(ActionType.Trust.getTypeString())) {
					if ( threat.getType().equals(Threat.Type.Suspicious) || threat.getType().equals(Threat.Type.PUP_ADWARE)
							|| threat.getType().equals(Threat.Type.PUP_SPYWARE) || threat.getType().equals(Threat.Type.PUP)) {
						toastText = ResourceIds.string.vsm_str_keep_infected_fail;
					} else {
						toastText = ResourceIds.string.vsm_str_keep_infected_invalid;
					}
				}
			}
			if (toastText > 0) {
				showFailureToast(context, threat, toastText);
			}
		}
	}

	/**
	 * Determines whether the threat is an app.
	 * @return true if the threat is an app
	 */
	private boolean isApp(Threat threat) {
		return threat.getContentType().equals(ContentType.APP.getTypeString());
	}
	
	/**
	 * Handle intent from widget.
	 * 
	 * @param context
	 *            the context
	 * @param intent
	 *            the intent
	 */
	void handleIntent(final Context context, Intent intent) {
		// Stored for the callbacks and for startActivityForResult, which can use it after this
		// method returns.
		this.context = context;
		threats = intent.getParcelableArrayListExtra("threate_list");
		String action = intent.getStringExtra("action_type");

		if (action.equals(ActionType.AsyncDelete.getTypeString())
				&& this.context != null && threats != null ) {
			reportRemoveMany(this.context.getApplicationContext(), threats.size());
		}
		if (threats != null && threats.size() > 0) {
			for (Threat threat : threats) {
				VsmThreatMgr vsmMgr = (VsmThreatMgr) (VirusScanManager.getInstance(context).
						getManager("sdk:ThreatMgr"));

				if (vsmMgr != null) {
					// This handler goes to performThreatAction together with a callback bound to
					// the current threat.
					vsmMgr.performThreatAction(action, threat, this,
							new ThreatActionCallback(threat));
				}
				if (this.context != null) {
					// for threat or APP
					FloatingWindowManager.getInstance(this.context).addThreat(threat);
					// The monitor is called inside the loop, once per threat, each time with the
					// whole list.
					if( action.equals(ActionType.AsyncDelete.getTypeString()) )
						ThreatStatusMonitor.getInstance().onThreatsChanged(threats);

				}

			}
		}

	}

	public void startActivityForResult(Intent intent, int requestCode) {
		// NEW_TASK lets the stored context start the activity even when it is not an Activity. The
		// result is not awaited: RESULT_OK for requestCode is posted to the broker right after the
		// start.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		UiThread.post(new Runnable() {
			@Override
			public void run() {
				ActivityResultBroker.getInstance().deliverResult(requestCode, Activity.RESULT_OK, null);
			}
		});
	}
}
