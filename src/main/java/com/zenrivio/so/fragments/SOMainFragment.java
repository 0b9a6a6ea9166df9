/*
 * Shows a feature pane and walks the user through granting the permissions it lacks. When the pane
 * becomes visible, onHiddenChanged checks for missing runtime permissions or a missing system
 * settings permission and opens the guide screen through showPermissionGuide. The guide's result
 * comes back to onActivityResult under request code 10007 and goes to handlePermissionResult. That
 * method reports the denied permissions, asks for them through the host BaseActivity, and only in
 * that request's callback moves on to requestWriteSettingsPermission, which opens the system write
 * settings screen.
 */
package com.zenrivio.so.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.GuideIntentFactory;
import com.zenrivio.app.ToastFactory;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.utils.PermissionUtil;

public class SOMainFragment extends com.zenrivio.fragment.toolkit.SubPaneFragment {
	/**
	 * Application context taken in onCreate; it stays null if no activity was attached then, and
	 * it is what the permission reports use, including inside the asynchronous permission
	 * callback.
	 */
	private Context appContext = null;

	/**
	 * A null or empty array from getMissingPermissions counts as nothing missing, so only a
	 * non-empty list or a missing system settings permission makes the guide necessary.
	 */
	private boolean needsPermissionGuide() {
		String[] permissions = getMissingPermissions();
		boolean ret =
		(permissions != null && permissions.length > 0) ||
		isSystemSettingsPermissionMissing();
		return ret;
	}

	/**
	 * Runs only when the guide returned RESULT_OK; any other result code ends the flow. It reports
	 * the still-denied permissions, then requests them, and starts the write settings step only
	 * after that answer arrives, so the two system prompts appear one after the other.
	 */
	private void handlePermissionResult(int resultCode) {
		if( resultCode == android.app.Activity.RESULT_OK ) {
			FragmentActivity activity = getActivity();
			String[] denied_permissions = PermissionUtil.filterDeniedPermissions(appContext,getMissingPermissions());
			PermissionUtil.reportPermissionEvent(appContext, "Storage Cleanup", denied_permissions, null);
			// The host activity is cast to BaseActivity; any exception from this flow is caught
			// and logged by onActivityResult.
			final BaseActivity baseActivity = (BaseActivity) activity;
			baseActivity.requestPermissions(getMissingPermissions(), new BaseActivity.PermissionCallback() {
				@Override
				public void onPermissionsResult(String[] permissions, boolean[] grantResult, String[] deniedPermissions, boolean[] deniedPermissionsPrevoiusGranted) {
					PermissionUtil.reportPermissionEvent(appContext, "Storage Cleanup", deniedPermissions,deniedPermissionsPrevoiusGranted);
					requestWriteSettingsPermission();
				}
			});
		}
	}

	/**
	 * Opens the system screen that lets this package modify system settings, addressed by a
	 * package: URI built from the package name; it does nothing when that permission is already
	 * held.
	 */
	private void requestWriteSettingsPermission() {
		String name = getActivity().getPackageName();
		if (isSystemSettingsPermissionMissing()) {
			boolean startFailed = false;
			try {
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:"+name));
				startActivity(intent);
			} catch (Exception e) {
				startFailed = true;
			}
			if (!startFailed){
				ToastFactory.createWithResId(
						getActivity(),
						com.zenrivio.resources.ResourceIds.StringRes.permission_toast_write_setting,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 10007 is the request code of the permission guide screen
		if (requestCode == 10007) {
			// Exceptions from the permission flow are logged rather than rethrown, so they do not
			// escape the result callback.
			try {
				handlePermissionResult(resultCode);
			} catch (Exception e) {
				Log2.warn("SOMainFragment", "error", e);
			}
		}
	}

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // getActivity can be null here, and in that case appContext stays null.
    if (getActivity() != null) {
      appContext = getActivity().getApplicationContext();
    }
  }

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
    if (getActivity() != null) {
      ReportBuilder.reportScreen(getActivity().getApplicationContext(),
          "Performance - Main Screen", "Performance",
					null, Boolean.TRUE, null);
    }
	}

	/**
	 * Returns an empty array while detached from an activity; otherwise it returns the four
	 * feature labels in a fixed order.
	 */
	@Override
	protected String[] getFeatureNames() {
		final Activity activity = getActivity();
		if (activity == null) {
			return new String[0];
		}

		return new String[] {
				activity.getString(com.zenrivio.resources.ResourceIds.StringRes.feature_bo),
				activity.getString(com.zenrivio.resources.ResourceIds.StringRes.feature_mc),
				activity.getString(com.zenrivio.resources.ResourceIds.StringRes.feature_sc),
				activity.getString(com.zenrivio.resources.ResourceIds.StringRes.feature_dm)
		};
	}

	@Override
	public void onAttach(final Context context) {
		// Layout and title are set on attach, which Android runs before onCreate and view
		// creation.
		super.onAttach(context);
		layoutResId = ResourceIds.LayoutRes.so_main;
		title = context.getString(ResourceIds.StringRes.feature_so);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// The guide comes when the pane is shown, not while it sits hidden.
		if (!hidden && needsPermissionGuide()) {
			// Missing permissions are read again here instead of being reused from the check, and
			// both values are passed to the guide.
			showPermissionGuide(getMissingPermissions(), isSystemSettingsPermissionMissing());
		}
	}

  /**
   * Builds the guide's arguments and starts it for result with request code 10007, the code
   * onActivityResult watches for. Nothing happens when the system flag is false and the array is
   * null.
   */
  public void showPermissionGuide(String[] missing, boolean missSystemPermission) {
    Intent intent = null;
    String tutorialTitle;
    String tutorialDescription;
    if (missSystemPermission || missing != null) {
      // The count picks the texts: two missing runtime permissions plus the system one give 3,
      // which selects the plural title and description. The system permission alone gives 1 and
      // the battery texts. One runtime permission, or an empty non-null array without the system
      // flag (count 0), gives the optimize title.
      int permissionsCount = 0;
      if (missing != null) {
        permissionsCount = missing.length;
      }
      if (missSystemPermission) {
        ++permissionsCount;
      }
      Bundle args = new Bundle();
      if (permissionsCount > 1) {
        tutorialTitle = getString(
            com.zenrivio.resources.ResourceIds.StringRes.permission_tutorial_title_ba);
        tutorialDescription = getString(
            com.zenrivio.resources.ResourceIds.StringRes.permission_tutorial_description_optimize);
      } else {
        if (missSystemPermission) {
          tutorialTitle = getString(
              com.zenrivio.resources.ResourceIds.StringRes.permission_tutorial_title_battery);
          tutorialDescription = getString(
              com.zenrivio.resources.ResourceIds.StringRes.permission_tutorial_description_battery_one);
        } else {
          tutorialTitle = getString(
              com.zenrivio.resources.ResourceIds.StringRes.permission_tutorial_title_optimize);
          tutorialDescription = getString(
              com.zenrivio.resources.ResourceIds.StringRes.permission_tutorial_description_ba_one);
        }
      }
      args.putString("title", tutorialTitle);
      args.putString("description", tutorialDescription);
      args.putStringArray("permissions", missing);
      args.putBoolean("modify_system_settings", missSystemPermission);
      args.putString("Trigger", "Optimize");
      Activity activity = getActivity();
      intent = GuideIntentFactory.createIntent(activity,"mcafee.intent.action.permission_guide");
      // FLAG_ACTIVITY_CLEAR_TOP reuses a guide already running in the task, closing the activities
      // above it instead of stacking a new copy.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtras(args);
      startActivityForResult(intent,
          10007);
    }
  }
}
