/*
 * Posts a tray notification asking the user to enable accessibility. Tapping it opens the
 * accessibility guide screen with the extras that screen reads. It counts as active only while the
 * base notification is active and TopAppMonitor reports no monitoring policy available. It listens
 * for policy changes between register and unregister, and on a change while unlicensed it
 * schedules a refresh. Instances are created and started only through show.
 */
package com.zenrivio.ap.accessibility;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.zenrivio.activitystack.ActivityLauncherService;
import com.zenrivio.ap.data.ApSettings;
import com.zenrivio.app.GuideIntentFactory;
import com.zenrivio.monitor.AppMonitorPolicy.MonitorPolicy;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.notificationtray.DefaultNotificationContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.TrayNotification;
import com.zenrivio.notificationtray.notifications.LicensedNotification;
import com.zenrivio.resources.R;
import com.ixsarix.utils.StringFormatter;

public class AccessibilityFtueNotification extends LicensedNotification
		implements TopAppMonitor.PolicyListener {
	/**
	 * The resource id ap_ntf_id_as_ftue passed here is the same one used later in isConditionMet
	 * and updateState.
	 */
	private AccessibilityFtueNotification(Context context) {
		super(context, R.integer.ap_ntf_id_as_ftue, context
				.getString(R.string.feature_aa));
	}

	@Override
	protected void register() {
		super.register();
		// The listener added here is removed in unregister, keeping the two calls balanced.
		TopAppMonitor.getInstance(context).addPolicyListener(this);
	}

	@Override
	protected void unregister() {
		super.unregister();
		TopAppMonitor.getInstance(context).removePolicyListener(this);
	}

	@Override
	protected boolean isActive() {
		// Once TopAppMonitor reports that a policy is available, this returns false whatever the
		// base class says.
		return (super.isActive() && (!TopAppMonitor.getInstance(context).isPolicyAvailable())) ;
	}

	@Override
	protected boolean isConditionMet() {

		// Cancels any copy already in the tray under this notification's id, then reports the
		// condition as met in every case.
		NotificationTray.getInstance(context).cancel2(
				context.getResources().getInteger(
						R.integer.ap_ntf_id_as_ftue));

		return true;
	}

	@Override
	protected boolean updateState(boolean notify) {
		TrayNotification notification = new TrayNotification();
		Resources res = context.getResources();

		String title = res.getString(R.string.as_ntf_ftue_title);
		String summary = res.getString(R.string.as_ntf_ftue_summary);

		// Uses the same id as the constructor, so cancel2 above and clearUserCancel in the guide
		// activity refer to this notification.
		notification.messageId = res
				.getInteger(R.integer.ap_ntf_id_as_ftue);
		notification.priority = res
				.getInteger(R.integer.ap_ntf_prior_as_ftue);

		notification.flags = 5;
		/* summary of the notification */
		notification.tickerText = summary;

		/* content view setting */
		notification.contentView = new DefaultNotificationContent(
				R.drawable.ic_as_ntf, title, summary);
		// The icon, title, desc and steps extras are shown by the guide's onResume. The product
		// name fills its toast. The generic-screen value becomes the "trigger" in its reports.
		Intent intent = GuideIntentFactory.create(context,
				"mcafee.intent.action.accessibility_guide");
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("icon", R.drawable.accessibility_icon_general);
		intent.putExtra("title", context
				.getString(R.string.title_enable_accessibility));
		intent.putExtra("desc",
				context.getString(R.string.desc_enable_accessibility));

		String productName = context
				.getString(R.string.app_short_name);
		intent.putExtra("product-name", productName);
		// With the setting absent or false, the trigger is "App Notification"; only a stored true
		// gives "System Notification".
		if (ApSettings.getBoolean(context, "as_ntf_activated_critical", false)) {
			intent.putExtra("initiate-generic-screen", "System Notification");
		} else {
			intent.putExtra("initiate-generic-screen", "App Notification");
		}

		// The steps text is formatted with the product name as its only argument.
		intent.putExtra("steps", StringFormatter.format(
				context.getString(R.string.steps_enable_accessibility),
				new String[] { productName }));

		intent.putExtra("base-activity", new Intent(
				"mcafee.intent.action.main"));

		// FLAG_UPDATE_CURRENT replaces the extras of any matching pending intent that already
		// exists, rather than creating a new one.
		notification.contentIntent = ActivityLauncherService
				.createPendingIntent(context, intent, true,
						PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationTray.getInstance(context).showWithCallback(notification,
				weakSelf);
		return true;
	}

	@Override
	public void onPolicyChanged(MonitorPolicy policy) {
		// A licensed instance ignores policy changes here; an unlicensed one schedules a refresh
		// with both arguments false.
		if (!licensed) {
			scheduleRefresh(false, false);
		}
	}

	/**
	 * Each call builds a fresh instance and starts it.
	 */
	public static void show(Context context) {
		AccessibilityFtueNotification notification = new AccessibilityFtueNotification(
				context);
		notification.start();
	}

}
