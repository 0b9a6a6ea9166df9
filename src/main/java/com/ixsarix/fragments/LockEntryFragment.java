/*
 * Presents the device-lock entry: it shows a status line under the entry, guides the user through
 * missing runtime permissions, settings-write access and overlay access, and on selection either
 * confirms and locks the phone or opens an accessibility guide. The status text is recomputed from
 * the app monitor policy on resume, on each visibility change and whenever the policy listener
 * fires. checkPermissions either starts a guide activity for request code 123 or calls
 * proceedAfterPermissionCheck at once, and onActivityResult rejoins that path when the guide
 * returns OK. Confirming the lock dialog registers a receiver that clears the window's blur and
 * dim flags once the matching-PIN unlock broadcast arrives.
 */
package com.ixsarix.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.DialogBuilderFactory;
import com.zenrivio.app.GuideIntentFactory;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.monitor.AppMonitorPolicy;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.utils.PermissionProvider;
import com.zenrivio.utils.PermissionUtil;
import com.ixsarix.commands.CommandWrapper;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringFormatter;

/**
 * Implements PermissionProvider so that PermissionUtil.hasAllPermissions can ask this fragment for
 * its list through getRequiredPermissions.
 */
public class LockEntryFragment extends FeatureFragment implements PermissionProvider {
    /**
     * Set in onInitializeAttributes, so it is null until that callback has run;
     * getRequiredPermissions, the permission checks and the accessibility guide all read it.
     */
    private Context appContext;
    /**
     * Found in onCreateView; until then setDescription ignores every update.
     */
    private TextView descriptionView;
    /**
     * Set when the user confirms the lock; being static, it is shared by every instance in the
     * process.
     */
    private static boolean pinLockPending = false;

    /**
     * Registered with TopAppMonitor in onCreate and removed in onDestroy, so policy changes
     * refresh the status text only between those two callbacks.
     */
    private TopAppMonitor.PolicyListener monitorListener = new TopAppMonitor.PolicyListener() {
        @Override
        public void onPolicyChanged(AppMonitorPolicy.MonitorPolicy policy) {
            updateDescription(policy);
        }
    };

    /**
     * Registered only when the user confirms the lock, and unregistered from the receiving context
     * once the matching-PIN action arrives, so each registration handles a single unlock.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Log2.isLoggable("LockEntryFragment", Log.DEBUG)) {
                Log2.debug("LockEntryFragment", "LockPhoneServiceIntent-----"
                        + intent.getAction());
                Log2.debug("LockEntryFragment",
                        "LockPhoneServiceIntent check with-----com.ixsarix.unlocked_with_matching_pin");
            }
            // The filter carries only this action, and this check is what gates the window changes
            // and the unregistering.
            if(intent.getAction().equals("com.ixsarix.unlocked_with_matching_pin")) {
                Activity activity = getActivity();
                // The activity may already be detached when the broadcast arrives; in that case
                // the flags are left alone but the receiver is still unregistered.
                if (activity != null) {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                }
                context.unregisterReceiver(unlockReceiver);
            }
        }

    };


    /**
     * Chooses the status text in priority order: missing permissions first, then an unavailable
     * policy, otherwise an empty string, which setDescription turns into a hidden view. Both
     * messages need the feature to be enabled. Example: enabled, every permission granted, policy
     * POLICY_UNAVAILABLE gives the enable-access text; disabled always gives the empty string.
     */
    private void updateDescription(AppMonitorPolicy.MonitorPolicy policy) {
        final CharSequence description;

        if (isFeatureEnabled() &&
                (!PermissionUtil.hasAllPermissions(getActivity(), this)
                        || !PermissionUtil.canWriteSettings(appContext)
                        || !PermissionUtil.canDrawOverlays(appContext))) {
            description = getString(ResourceIds.StringRes.missing_permission);
        } else if(isFeatureEnabled() &&
                AppMonitorPolicy.MonitorPolicy.POLICY_UNAVAILABLE.equals(policy)) {
            description = getString(ResourceIds.StringRes.enable_access_to_this_feature);
        } else {
            description = "";
        }

        setDescription(description);
    }

    /**
     * Returns false when nothing is missing, so the caller proceeds; otherwise starts the
     * permission guide for request code 123 and returns true. The count of missing items picks
     * plural or single wording: one denied runtime permission plus missing overlay access counts 2
     * and gets the plural text, while only missing overlay access counts 1.
     */
    private boolean requestPermissions(Activity activity, String[] permissions) {
        boolean needsModifySettings = !PermissionUtil.canWriteSettings(activity);
        boolean needsOverlay = !PermissionUtil.canDrawOverlays(activity);

        // The early exit needs all three at once: settings writable, overlays allowed and no
        // denied runtime permissions.
        if (!needsModifySettings && !needsOverlay && (permissions == null || permissions.length == 0)) return false;

        // Starts from the denied runtime permissions and adds one for each special access still
        // missing.
        int numPermissions = permissions.length;

        if(needsModifySettings)
            numPermissions++;

        if(needsOverlay)
            numPermissions++;


        Bundle args = new Bundle();
        args.putString("title",
                getString(ResourceIds.StringRes.ws_lock_device_permission_title));

        if (numPermissions > 1) {
            args.putString("description",
                    getString(ResourceIds.StringRes.ws_lock_device_permission_desc));
        } else {
            args.putString("description",
                    getString(ResourceIds.StringRes.ws_lock_device_permission_desc_one));
        }

        args.putStringArray("permissions", permissions);
        // Each special access is passed as its own flag next to the runtime permission list.
        args.putBoolean("draw_over_other_apps", needsOverlay);
        args.putBoolean("modify_system_settings", needsModifySettings);
        args.putString("Trigger", "Lock device");
        Intent intent = GuideIntentFactory.createIntent(getActivity(), "mcafee.intent.action.permission_guide");
        // If the guide already exists in this task, the activities above it are cleared instead of
        // another copy being stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(args);

        // onActivityResult matches this code to continue the permission flow.
        startActivityForResult(intent, 123);
        return true;

    }

    /**
     * Fills the accessibility guide with this feature's icon, title and description, substitutes
     * the product short name into the steps template, and passes an intent for the main lock
     * screen as the base activity.
     */
    private void launchAccessibilityGuide() {
        Intent intent = GuideIntentFactory.createIntent(appContext, "mcafee.intent.action.accessibility_guide");

        intent.putExtra("icon",
                ResourceIds.DrawableRes.accessibility_icon_applock);
        intent.putExtra("title",
                appContext.getString(ResourceIds.StringRes.lockdevice_as_guide_title));
        intent.putExtra("desc",
                appContext.getString(ResourceIds.StringRes.lockdevice_as_guide_description));
        String product_name = appContext.getString(ResourceIds.StringRes.app_short_name);
        intent.putExtra("steps",
                StringFormatter.format(appContext.getString(ResourceIds.StringRes.steps_enable_accessibility),
                        new String[]{product_name}));
        intent.putExtra("product-name",
                product_name);
        intent.putExtra("initiate-feature",
                "Device Lock");
        intent.putExtra("base-activity",
                new Intent("mcafee.intent.action.main.lock"));

        intent.putExtra("accessibility:self_launch",
                true);
        startActivity(intent);
    }

    /**
     * Chooses permissions by call support and API level: P and later get four call permissions, O
     * gets three, anything older gets only CALL_PHONE. Devices without call support fall back to
     * the superclass list.
     */
    @Override
    public String[] getRequiredPermissions() {
        if(CommonPhoneUtils.isCallFeatureSupported(appContext.getApplicationContext())){
            final String[] APP_PERMISSIONS;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                APP_PERMISSIONS = new String[]{
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_CALL_LOG,
                        Manifest.permission.ANSWER_PHONE_CALLS
                };
            else  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                APP_PERMISSIONS = new String[]{
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_CALL_LOG
                };
            else
                APP_PERMISSIONS = new String[]{Manifest.permission.CALL_PHONE};
            return APP_PERMISSIONS;
        }
        return super.getRequiredPermissions();
    }

    /**
     * Only denied permissions reach requestPermissions, so a device that grants everything,
     * including settings and overlay access, goes straight on; with no activity attached, nothing
     * happens.
     */
    @Override
    protected void checkPermissions() {
        String[] permissions = getRequiredPermissions();
        FragmentActivity activity = getActivity();

        if (activity != null && !requestPermissions(activity, PermissionUtil.filterDeniedPermissions(activity, permissions))) {
            proceedAfterPermissionCheck();
        }
    }

    /**
     * Fills the inherited display fields and stores the application context used later by the
     * permission checks and the guide.
     */
    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);

        Log2.debug("LockEntryFragment", "onInitializeAttributes");

        layoutResId = ResourceIds.LayoutRes.entry_fragment_custom;
        featureName = context.getString(ResourceIds.StringRes.feature_lock);
        iconId = ResourceIds.DrawableRes.ws_lock;
        disabledIconId = ResourceIds.DrawableRes.ws_lock_disabled;
        title = context.getText(ResourceIds.StringRes.ws_lock_entry_title);
        appContext = context.getApplicationContext();
    }


    /**
     * The description view comes from the inherited layout, so it exists only once the superclass
     * has inflated it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        Log2.debug("LockEntryFragment", "onCreateView");

        View v = super.onCreateView(inflater, container, savedInstanceState);
        descriptionView = (TextView)v.findViewById(ResourceIds.IdRes.description);
        return v;
    }

    /**
     * Only an OK result for code 123 continues the flow; a cancelled guide leaves the entry as it
     * is. An exception from proceedAfterPermissionCheck is logged at debug level and goes no
     * further.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
            try {
                proceedAfterPermissionCheck();
            } catch (Exception e) {
                Log2.debug("LockEntryFragment", "request permission failed", e);
            }
        }
    }



    /**
     * When enabled, an available monitor policy shows lock confirmation dialog 1, and a missing
     * one opens the accessibility guide first. When disabled, the inherited action is launched.
     * The selection is reported as handled in every case.
     */
    @Override
    public boolean onActionSelected() {

        if (isFeatureEnabled()) {
            // Are Accessibility Settings configured?
            if (TopAppMonitor.getInstance(getActivity()).isPolicyAvailable())
                showDialog(1);
            else
                launchAccessibilityGuide();
        } else {
            launchAction(action);
        }

        return true;
    }

    /**
     * Builds the lock confirmation for id 1 and cannot be cancelled, so the user must pick lock or
     * cancel; every other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog alert;

        if (1 == id) {
            final Activity activity = getActivity();
            DialogBuilderFactory.DialogBuilder dialogBuilder = new DialogBuilderFactory.DialogBuilder(activity);
            dialogBuilder.setTitle(ResourceIds.StringRes.ws_lock_device_confirm_title);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setMessage(ResourceIds.StringRes.ws_lock_device_confirm_subtitle);
            dialogBuilder.setButtonOrientation(0);
            dialogBuilder.setPositiveButton(ResourceIds.StringRes.ws_lock,
                    0,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Locks the phone, then registers the unlock receiver on the activity
                            // so the window flags get cleared after the matching PIN is entered.
                            CommandWrapper.lockPhone(activity.getApplicationContext(), true);
                            getActivity().registerReceiver(unlockReceiver, new IntentFilter("com.ixsarix.unlocked_with_matching_pin"));
                            pinLockPending = true;
                            dismissDialog(1);
                        }
                    });

            dialogBuilder.setNegativeButton(ResourceIds.StringRes.ws_cancel,
                    1,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissDialog(1);

                        }
                    });
            alert = dialogBuilder.create();
        } else {
            alert = super.onCreateDialog(id);
        }

        return alert;
    }

    /**
     * Runs each time dialog 1 is about to appear, so a screen report is sent for every display
     * rather than once per creation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (1 == id) {
            reportFindDeviceLockScreen(getActivity());
        }
    }

    /**
     * Sends the screen report only when the report manager is available; otherwise nothing is
     * recorded.
     */
    private void reportFindDeviceLockScreen(Context context) {
        ReportManager2 report_manager = new ReportManagerDelegate(context);

        if (report_manager.isAvailable2()) {
            Report report = ReportBuilder.create("screen");
            report.putField("screen", "Find Device - Lock");
            report.putField("feature", "Security");
            report.putField("userInitiated", "true");
            report_manager.report2(report);

            Log2.debug("REPORT", "reportScreenFindDeviceLock");
        }
    }

    /**
     * Null or empty text hides the view; other text is set and shown.
     */
    private void setDescription(CharSequence description) {
        if (descriptionView != null) {
            if (description == null || TextUtils.isEmpty(description)) {
                descriptionView.setVisibility(View.GONE);
            } else {
                descriptionView.setText(description);
                descriptionView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Refreshes whether the entry is being shown or hidden.
     */
    @Override
    protected void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);

        updateDescription(AppMonitorPolicy.getInstance(getActivity()).getMonitorPolicy());
    }

    /**
     * The listener added here stays registered until onDestroy removes it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TopAppMonitor.getInstance(getActivity()).addPolicyListener(monitorListener);
        Log2.debug("LockEntryFragment", "onCreate");
    }

    @Override
    public void onResume() {

        Log2.debug("LockEntryFragment", "OnResume");

        super.onResume();
        updateDescription(AppMonitorPolicy.getInstance(getActivity()).getMonitorPolicy());
    }

    /**
     * Removes the policy listener and drops the reference, so the listener cannot fire after
     * destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Log2.debug("LockEntryFragment", "onDestroy");
        TopAppMonitor.getInstance(getActivity()).removePolicyListener(monitorListener);
        monitorListener = null;
    }

    /**
     * Matches the Trigger value sent to the permission guide.
     */
    @Override
    public String getFeatureName() {
       return "Lock device";
    }
}
