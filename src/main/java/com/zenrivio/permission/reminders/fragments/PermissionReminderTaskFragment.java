/*
 * Decides, when the task runs, whether the permissions the app depends on are in place, and then
 * either ends the task or opens a permission guide screen. Each check defaults to true and is only
 * queried on platform levels where it applies: accessibility only when the monitor policy requires
 * it, overlay drawing from API 23, and the "sticky" notification channel and location from API 26.
 * When the guide returns with its request code, the hosting activity is finished.
 */
package com.zenrivio.permission.reminders.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.zenrivio.app.GuideIntentFactory;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.monitor.AppMonitorPolicy;
import com.zenrivio.monitor.MMSAccessibilityManager;
import com.zenrivio.notificationtray.NotificationStatus;
import com.zenrivio.utils.PermissionUtil;

public class PermissionReminderTaskFragment extends TaskFragment {

    /**
     * Tags the guide launch so onActivityResult can recognise its return.
     */
    private static final int REQUEST_CODE_GUIDE_PERMISSION = 1051;

    public PermissionReminderTaskFragment() {
        super();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code and data are not read, so any return from the guide finishes the host
        // activity, whether or not permissions were granted.
        if(requestCode == REQUEST_CODE_GUIDE_PERMISSION){
            Activity activity = getActivity();
            activity.finish();
        }
    }

    @Override
    public void runTask() {

        boolean isMMA = AppMonitorPolicy.getInstance(getContext()).isAccessibilityRequired();
        boolean isAccessibilityEnabled = true;
        if(isMMA) {
            isAccessibilityEnabled = MMSAccessibilityManager.getInstance(getContext()).isEnabled();
        }
        boolean isDrawOverAppsEnabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isDrawOverAppsEnabled = Settings.canDrawOverlays(getActivity());
        }
        boolean isAllNotificationsChannelsAllowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            isAllNotificationsChannelsAllowed = NotificationStatus.isChannelEnabled(getActivity(), "sticky");
        }
        boolean isLocationPermissionAllowed = true;
        if(Build.VERSION.SDK_INT >= 26) {
            isLocationPermissionAllowed = PermissionUtil.hasAllRuntimePermissions(getActivity(),
                    new String[] {
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    });
        }
        if(isAccessibilityEnabled && isDrawOverAppsEnabled && isAllNotificationsChannelsAllowed && isLocationPermissionAllowed) {
            finishTask();
        }
        // On API 26 and up all four checks must pass. For example, with accessibility and overlay
        // granted but location denied, the guide opens.
        if(Build.VERSION.SDK_INT >= 26) { //oreo
            if(isAccessibilityEnabled && isDrawOverAppsEnabled && isAllNotificationsChannelsAllowed && isLocationPermissionAllowed) {
                finishTask();
            } else {
                Intent intent = GuideIntentFactory.createIntent(getActivity(), "mcafee.intent.action.onboarding_permissions").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, REQUEST_CODE_GUIDE_PERMISSION);
            }
        } else if (Build.VERSION.SDK_INT >= 22) {
            if(isAccessibilityEnabled && isDrawOverAppsEnabled) {
                finishTask();
            } else {
                Intent intent = GuideIntentFactory.createIntent(getActivity(), "mcafee.intent.action.onboarding_permissions").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, REQUEST_CODE_GUIDE_PERMISSION);
            }
        } else if(Build.VERSION.SDK_INT == 21) {
            finishTask();
        } else {
            finishTask();
        }
    }

}
