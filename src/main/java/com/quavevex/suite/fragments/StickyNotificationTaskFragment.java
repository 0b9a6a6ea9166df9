/*
 * Makes sure the sticky notification service is running, then finishes the task whether or not it
 * was started.
 */
package com.quavevex.suite.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zenrivio.app.GuideIntentFactory;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.notificationtray.NotificationStatus;
import com.zenrivio.resources.ResourceIds;

public class StickyNotificationTaskFragment extends TaskFragment {
	@Override
	public void runTask() {
		startStickyNotificationService();
		finishTask();
	}

	private void startStickyNotificationService(){
		Context context = getActivity();
		// startForegroundService exists only from Android O, and the check short-circuits, so the
		// channel and notification queries run only there. The service starts when the "sticky"
		// channel is enabled and the notification with the stcky_ntf_id id is not already showing.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isStickyNotificationShown() && !NotificationStatus.isNotificationActive(context, getResources().getInteger(ResourceIds.IntegerRes.stcky_ntf_id))) {
			Intent intent = GuideIntentFactory.create(context, "com.zenrivio.system.broadcast.listener");
			context.startForegroundService(intent);
		}
	}

	private boolean isStickyNotificationShown(){
		Context context = getActivity();
		return NotificationStatus.isChannelEnabled(context, "sticky");
	}

}
