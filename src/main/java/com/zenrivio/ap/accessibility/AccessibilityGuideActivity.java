/*
 * Shows a guide screen asking the user to turn on the accessibility service, with text and an icon
 * taken from the launch intent. onCreate reads the extras and registers monitorListener with
 * TopAppMonitor. It also records whether the accessibility policy is already active and sends a
 * "requested" event if not. The enable button asks MMSAccessibilityManager to enable and marks the
 * request. When the policy later switches to accessibility, monitorListener relaunches the base
 * activity. onResume finishes, fills the views, or re-shows the notification depending on those
 * two flags. onDestroy reports a decline when neither flag is set and removes the listener.
 */
package com.zenrivio.ap.accessibility;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.actionbar.ActionBarCallbacks;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.ToastFactory;
import com.zenrivio.monitor.AppMonitorPolicy;
import com.zenrivio.monitor.AppMonitorPolicy.MonitorPolicy;
import com.zenrivio.monitor.MMSAccessibilityManager;
import com.zenrivio.monitor.MonitorUtils;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.monitor.TopAppMonitor.PolicyListener;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.ixsarix.utils.StringFormatter;

public class AccessibilityGuideActivity extends BaseActivity implements
		ActionBarCallbacks {

	private Intent baseActivity = null;
	private String genericScreen = null;
	private String featureName = null;

	private Button centerButton = null;
	private TextView notNowView = null;

	/**
	 * Set only by the enable button and cleared in onDestroy; it selects the onResume branch and
	 * suppresses the declined report.
	 */
	private boolean accessEnableRequested = false;
	/**
	 * Assigned only in onCreate, so it reflects the policy at creation; monitorListener does not
	 * update it.
	 */
	private boolean accessibilityEnabled = false;

	private ImageView iconView = null;
	private TextView titleView = null;
	private TextView descView = null;
	private TextView stepsView = null;

	private Intent launchIntent = null;

	private Context appContext = null;

	/**
	 * Sends an "event" report only when the report manager is available. The trigger comes from
	 * the generic screen if set, else the feature name, else an empty string. For example, a
	 * notification launch gives "App Notification". The interactive and userInitiated keys are
	 * added only when true; every call in this class passes false for userInitiated.
	 */
	private void reportAccessibilityEvent(final String eventName, final String action, boolean accessibilityRequest,
			final boolean userInitiated) {
		ReportManager2 rptMgr = new ReportManagerDelegate(
				getApplicationContext());
		if (rptMgr.isAvailable2()) {
			Report rptBuilder = ReportBuilder.create("event");
			rptBuilder.put("event", eventName);
			rptBuilder.put("category", "Application");
			rptBuilder.put("action", action);
			rptBuilder.put("feature", "General");

			String triggerVal = "";
			if (!TextUtils.isEmpty(genericScreen)) {
				triggerVal = genericScreen;
			} else if (!TextUtils.isEmpty(featureName)) {
				triggerVal = featureName;
			}
	
			rptBuilder.put("trigger", triggerVal);

			if(accessibilityRequest) rptBuilder.put("interactive", "true");
			if(userInitiated) rptBuilder.put("userInitiated", "true");

			rptBuilder.put("&cd29", "Off");
			rptMgr.report2(rptBuilder);
			
			if (Log2.isLoggable("AccessibilityGuideActivity", Log.DEBUG)) {
				Log2.debug("AccessibilityGuideActivity", "accessibility event: " + eventName);
			}
		}
	}

	/**
	 * Sends a "screen" report. A generic screen takes precedence: it gets the Generic screen name
	 * and an empty userInitiated. A feature name gets the Feature screen name and "true". With
	 * neither, only feature and the fixed key are sent. This reads appContext, so it must run
	 * after onCreate.
	 */
	private void ensureRebuildTask() {
		ReportManager2 rptMgr = new ReportManagerDelegate(
				appContext);
		if (rptMgr.isAvailable2()) {
			Report rptBuilder = ReportBuilder.create("screen");
			rptBuilder.put("feature", "General");

			if (!TextUtils.isEmpty(genericScreen)) {
				rptBuilder.put("screen", "Accessibility - Activate - Generic");
				rptBuilder.put("trigger", genericScreen);
				rptBuilder.put("userInitiated", "");
			} else if (!TextUtils.isEmpty(featureName)) {
				rptBuilder.put("screen", "Accessibility - Activate - Feature");
				rptBuilder.put("trigger", featureName);
				rptBuilder.put("userInitiated", String.valueOf(true));
			}

			rptBuilder.put("&cd29", "Off");

			rptMgr.report2(rptBuilder);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		appContext = getApplicationContext();

		launchIntent = getIntent();

		// Missing extras leave these fields null. The tray notification supplies base-activity and
		// initiate-generic-screen but not initiate-feature.
		baseActivity = (Intent) launchIntent.getParcelableExtra("base-activity");
		genericScreen = launchIntent.getStringExtra("initiate-generic-screen");
		featureName = launchIntent.getStringExtra("initiate-feature");

		setContentView(R.layout.accessibility_guide_layout);

		centerButton = (Button) findViewById(R.id.accessibility_centerBtn);
		notNowView = (TextView) findViewById(R.id.accessibility_notNow);

		iconView = (ImageView) findViewById(R.id.accessibility_icon);
		titleView = (TextView) findViewById(R.id.accessibility_title);
		descView = (TextView) findViewById(R.id.accessibility_desc);
		stepsView = (TextView) findViewById(R.id.accessibility_steps);

		// Registered against the application context and removed in onDestroy.
		TopAppMonitor.getInstance(getApplicationContext()).addPolicyListener(
				monitorListener);

		accessibilityEnabled = (MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE == AppMonitorPolicy
				.getInstance(getApplicationContext()).getMonitorPolicy());

		if (centerButton != null) {
			centerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AppMonitorPolicy policy = AppMonitorPolicy
							.getInstance(getApplicationContext());
					// When the accessibility policy is already active or there is no launch
					// intent, a tap does nothing.
					if (MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE != policy
							.getMonitorPolicy() && null != launchIntent) {
						MMSAccessibilityManager
								.getInstance(getApplicationContext())
								.setEnabled(true, null);
						String productName = launchIntent
								.getStringExtra("product-name");
						// Set before reporting so that onDestroy skips the declined event and
						// onResume takes the re-notify branch.
						accessEnableRequested = true;
						reportAccessibilityEvent("accessibility_enable_access",
								"Accessibility - Enable Access", false, false);
						if (!TextUtils.isEmpty(productName)) {
							ToastFactory.createWithText(
									getApplicationContext(),
									StringFormatter
											.format(getString(R.string.toast_accessibility),
													new String[] { productName }),
									Toast.LENGTH_LONG).show();
						}
						// The guide closes right after the request only when MonitorUtils says so;
						// otherwise it stays until onResume or the policy listener finishes it.
						if (MonitorUtils
								.shouldCloseGuide(appContext)) {
							finish();
						}
					}
				}
			});
		}

		if (notNowView != null) {
			notNowView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
			notNowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		}
		
		// Marked interactive because the screen is actually asking the user.
		if (!accessibilityEnabled) {
			reportAccessibilityEvent("accessibility_requested", "Accessibility - Requested", true, false);
		}
	}

	@Override
	public void onDestroy() {
		// A declined event is sent only if the user never tapped enable and accessibility was not
		// already on when the screen was created.
		if (!accessEnableRequested && !accessibilityEnabled) {
			reportAccessibilityEvent("accessibility_declined", "Accessibility - Declined", false, false);
		}
		super.onDestroy();
		accessEnableRequested = false;
		TopAppMonitor.getInstance(getApplicationContext())
				.removePolicyListener(monitorListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		// If accessibility was on at creation the screen closes. If no request has been made, the
		// views are filled. Otherwise the user came back after requesting but before the policy
		// changed.
		if (accessibilityEnabled) {
			finish();
		} else if (!accessEnableRequested) {
			if (null != launchIntent) {
				// If the intent has no icon extra, the general accessibility icon is used.
				int icon = launchIntent.getIntExtra("icon",
						R.drawable.accessibility_icon_general);
				iconView.setImageResource(icon);

				String htmlTitleStr = launchIntent.getStringExtra("title");
				titleView.setText(Html.fromHtml(htmlTitleStr));

				String htmlDescStr = launchIntent.getStringExtra("desc");
				descView.setText(Html.fromHtml(htmlDescStr));

				String htmlStepsStr = launchIntent.getStringExtra("steps");
				stepsView.setText(Html.fromHtml(htmlStepsStr));

				// The screen view is reported on each resume that shows the guide, not just the
				// first.
				ensureRebuildTask();
			}

		} else {
			Resources res = appContext.getResources();
			int ftueNotifId = res
					.getInteger(R.integer.ap_ntf_id_as_ftue);
			// Clears the user's earlier dismissal for this id so the notification can reappear,
			// then posts it and closes the guide.
			NotificationTray.getInstance(getApplicationContext())
					.clearUserCancel(ftueNotifId);
			AccessibilityFtueNotification.show(getApplicationContext());
			finish();
		}

	}

	/**
	 * Reacts only to a switch to the accessibility policy. If a base activity was supplied and
	 * enabling was requested here, that intent is changed in place and started. CLEAR_TOP with
	 * SINGLE_TOP reuses an existing instance through onNewIntent rather than stacking a new one.
	 * Otherwise the guide just finishes.
	 */
	private PolicyListener monitorListener = new PolicyListener() {
		@Override
		public void onPolicyChanged(MonitorPolicy policy) {
			if(policy == MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE) {
				if (null!= baseActivity && accessEnableRequested) {
					baseActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
							Intent.FLAG_ACTIVITY_SINGLE_TOP);
					baseActivity.putExtra("accessibility:self_launch", true);
					startActivity(baseActivity);
				} else {
					finish();
				}
			}
		}
	};
}
