/*
 * Runs the onboarding step that asks for up to four grants: an accessibility-based app monitor,
 * drawing over other apps, the "sticky" notification channel and location. Each grant has a row
 * with a checkbox. Checking a box (directly or by tapping its row) makes checkedChangeListener
 * open the matching system request, but only if that grant is still missing. onResume reads the
 * real state each time the user comes back, ticks and locks the boxes that are granted, and
 * refreshes the proceed button. If everything is already granted, it hands off to the quick tour
 * or the main screen. onCreate must bind every view before onResume runs, because the resume path
 * and the listeners all read those fields.
 */
package com.quavevex.suite.activities;

import android.Manifest;
import android.app.ActionBar;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.actionbar.ActionBarCallbacks;
import com.zenrivio.activityplugins.ActivityPluginCallbacks;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.GuideIntentFactory;
import com.zenrivio.app.ToastFactory;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.monitor.AppMonitorPolicy;
import com.zenrivio.monitor.MMSAccessibilityManager;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.notificationtray.NotificationStatus;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.widget.CheckBox;
import com.zenrivio.widget.ImageButton;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.StringFormatter;

public class OnBoardingPermissionsActivity extends BaseActivity implements ActionBarCallbacks,
        ActivityPluginCallbacks {
    /**
     * Log tag taken from the canonical class name; every debug line is gated on Log2.isLoggable
     * for this tag.
     */
    private static final String logTag = OnBoardingPermissionsActivity.class.getCanonicalName();
    private RelativeLayout accessibilityContainer;
    private CheckBox accessibilityCheckBox;
    private CheckBox drawOverlayCheckBox;
    private Button proceedButton;
    TextView accessibilityHeader;
    TextView drawTitle;
    private RelativeLayout drawOverlayContainer;

    private View notificationContainer;
    private View notificationDivider;

    private View locationContainer;
    private View locationDivider;
    private View drawOverlayDivider;

    TextView accessibilityContent;
    TextView drawContent;


    private CheckBox notificationCheckBox;
    private CheckBox locationCheckBox;

    private LinearLayout accessibilityContainerLayout;
    private LinearLayout accessibilityContainerLayout2;
    /**
     * Written in onResume from the current monitor policy and used only there to set the
     * accessibility checkbox.
     */
    private boolean accessibilityEnabled = false;
    /**
     * Holds the single app-op watcher for the overlay permission. It is replaced in
     * requestDrawOverlayPermission and unregistered and cleared in onDestroy.
     */
    private AppOpsManager.OnOpChangedListener drawOverlayOpListener;

    /**
     * Added in onResume and removed in onDestroy. On any monitor policy change it finishes this
     * screen and reopens it with FLAG_ACTIVITY_CLEAR_TOP, so the rows are rebuilt from the new
     * policy.
     */
    private TopAppMonitor.PolicyListener monitorPolicyListener = new TopAppMonitor.PolicyListener() {
        @Override
        public void onPolicyChanged(AppMonitorPolicy.MonitorPolicy policy) {
            finish();
            startActivity(GuideIntentFactory.create(getApplicationContext(), "mcafee.intent.action.onboarding_permissions")
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    };


    /**
     * Any earlier watcher is stopped first, so at most one is registered. Any exception in this
     * block is only logged as a warning, so the settings page and the tip toast may then never
     * appear.
     */
    private void requestDrawOverlayPermission() {
        try {
            AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            if (drawOverlayOpListener != null) {
                appOps.stopWatchingMode(drawOverlayOpListener);
            }
            drawOverlayOpListener = new AppOpsManager.OnOpChangedListener() {
                @Override
                public void onOpChanged(String op, String packageName) {
                    // Uses this process's uid and the package name passed to the callback. Once
                    // the mode is MODE_ALLOWED, the screen restarts itself so onResume sees the
                    // new grant.
                    int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, android.os.Process.myUid(), packageName);
                    if (Log2.isLoggable(OnBoardingPermissionsActivity.logTag, Log.DEBUG)) {
                        Log2.debug(OnBoardingPermissionsActivity.logTag, "mode = " + mode);
                    }
                    if (mode == AppOpsManager.MODE_ALLOWED) {
                        finish();
                        Intent intent = GuideIntentFactory.create(getApplicationContext(), "mcafee.intent.action.onboarding_permissions")
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
            };
            // Watching starts before the settings page opens, so a change made while that page is
            // in front is still reported.
            appOps.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, getPackageName(), drawOverlayOpListener);
            Intent drawOverlays = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            // The "package:" URI narrows the system overlay settings page to this app.
            drawOverlays.setData(Uri.parse("package:" + getPackageName()));
            startActivity(drawOverlays);
            ToastFactory
                    .createWithText(this, getString(R.string.draw_over_apps_tip), Toast.LENGTH_LONG)
                    .show();
        } catch (Exception e1) {
            Log2.warn(OnBoardingPermissionsActivity.logTag, "error", e1);
        }
    }
    /**
     * Called after every state sync (end of onResume, after a location grant) so the button label
     * and enabled state match the checkboxes.
     */
    private void updateProceedButton() {
        if (canProceed()) {
            enableProceedButton();
        } else {
            disableProceedButton();
        }
    }
    /**
     * The rule depends on API tier. On 26+ any one of accessibility, overlay or location is
     * enough, plus notification when its row is visible. On 23–25 accessibility or overlay is
     * enough, on 21–22 only accessibility counts. For example, on API 28 with the notification row
     * hidden and all three boxes unchecked, the result is false and the button is disabled.
     */
    private boolean canProceed() {
        boolean canProceed = false;

        if (Build.VERSION.SDK_INT >= 26) { // Android O and above version
            boolean summaryPermissionsAvailable = (accessibilityCheckBox.isChecked() || drawOverlayCheckBox.isChecked() || locationCheckBox.isChecked());
            // The notification box only counts while its row is shown; setupNotificationRow hides
            // it below API 26 and when the channel is already enabled.
            if (notificationContainer.getVisibility() == View.VISIBLE) {
                if (summaryPermissionsAvailable || notificationCheckBox.isChecked()) {
                    canProceed = true;
                }
            } else {
                if (summaryPermissionsAvailable) {
                    canProceed = true;
                }
            }
        } else if (Build.VERSION.SDK_INT >= 23) {
            if (accessibilityCheckBox.isChecked() || drawOverlayCheckBox.isChecked()) {
                canProceed = true;
            }
        } else if (Build.VERSION.SDK_INT >= 21) {
            if (accessibilityCheckBox.isChecked()) {
                canProceed = true;
            }
        } else {
            canProceed = true;// nothing needs to be granted below API 21
        }

        return canProceed;
    }

    /**
     * The disabled state swaps in the button_proceed_anyway label, and enableProceedButton
     * restores button_proceed_text.
     */
    private void disableProceedButton() {
        proceedButton.setEnabled(false);
        proceedButton.setText(R.string.button_proceed_anyway);
    }

    private void enableProceedButton() {
        proceedButton.setEnabled(true);
        proceedButton.setText(R.string.button_proceed_text);
    }


    /**
     * Tapping a row container only ticks its checkbox, and that in turn fires
     * checkedChangeListener, which starts the real request. Proceed records a flag before
     * finishing onboarding; cancel finishes without recording it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_proceed_action) {
                // Sets the "ON_BOARDING_ACCESSIBILITY_PERMISSION" flag in StateManager before the
                // hand-off in finishOnboarding.
                StateManager.getInstance(OnBoardingPermissionsActivity.this).setFlag("ON_BOARDING_ACCESSIBILITY_PERMISSION");
                StateManager.getInstance(OnBoardingPermissionsActivity.this).setFlag("ON_BOARDING_ACCESSIBILITY_PERMISSION");
                finishOnboarding();
            } else if (v.getId() == R.id.img_actionbar_cancel) {
                finishOnboarding();
            } else if (v.getId() == R.id.ll_accessibility_container) {
                accessibilityCheckBox.setChecked(true);
            } else if (v.getId() == R.id.ll_draw_overlay_container) {
                drawOverlayCheckBox.setChecked(true);
            } else if (v.getId() == R.id.ll_notification_container) {
                notificationCheckBox.setChecked(true);
            } else if (v.getId() == R.id.ll_location_container) {
                locationCheckBox.setChecked(true);
            }
        }
    };

    /**
     * Acts only when a box becomes checked and the grant is still missing. Because of that,
     * onResume's setChecked calls, which mirror the real state, never start a request: an
     * ungranted box is set to false, and a granted one fails the "missing" test.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (compoundButton.getId() == R.id.chkAccessibility) {
                // Skipped when the monitor policy is already POLICY_ACCESSIBILITY_SERVICE.
                // Otherwise a hint toast is shown and the accessibility manager is asked to enable
                // itself.
                if (AppMonitorPolicy.getInstance(getApplicationContext()).getMonitorPolicy() != AppMonitorPolicy.MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE
                        && compoundButton.isChecked()) {
                    showAccessibilityToast();
                    MMSAccessibilityManager.getInstance(getApplicationContext()).setEnabled(true, null);
                }
            } else if (compoundButton.getId() == R.id.chk_draw_overlay) {
                // Settings.canDrawOverlays exists from API 23; onCreate hides this row below that
                // level.
                if (compoundButton.isChecked() && (!Settings.canDrawOverlays(OnBoardingPermissionsActivity.this))) {
                    requestDrawOverlayPermission();
                }
            } else if (compoundButton.getId() == R.id.chk_notification) {
                if (compoundButton.isChecked() && (!isStickyNotificationShown())) {
                    openNotificationSettings();
                }
            } else if (compoundButton.getId() == R.id.chk_location) {
                // A missing location grant leads to the runtime permission dialog for coarse and
                // fine location, whose answer comes back under request code 103.
                if (compoundButton.isChecked() && (!hasLocationPermission())) {
                    rebuildOptionMenu();
                }
            }
        }
    };

    /**
     * Counts as shown when the "sticky" channel is enabled, whether or not a notification is
     * posted right now.
     */
    private boolean isStickyNotificationShown() {
        return NotificationStatus.isChannelEnabled(this, "sticky");
    }

    /**
     * True only when both coarse and fine location are granted.
     */
    private boolean hasLocationPermission() {
        String[] locationPermissions = new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        return PermissionUtil.hasAllRuntimePermissions(this, locationPermissions);
    }

    /**
     * Each grant counts as satisfied on API levels where its row is never shown: accessibility
     * below 21, overlay below 23, notification and location below 26. For example, API 24 with the
     * accessibility policy active and overlays allowed gives true. On 26+ the location grant is
     * required even when shouldShowLocationRows keeps that row hidden.
     */
    private boolean isAllPermissionAvailable() {
        boolean isAllAvailable = true;
        AppMonitorPolicy.MonitorPolicy policy = AppMonitorPolicy.getInstance(getApplicationContext()).getMonitorPolicy();
        final boolean isAccessibilityGranted;
        final boolean isDrawOverAppsEnabled;
        final boolean isStickyNotificationShown;
        final boolean isLocationPermissionGranted;
        if (Build.VERSION.SDK_INT < 21) {
            isAccessibilityGranted = true;
        } else if (policy == AppMonitorPolicy.MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE) {
            isAccessibilityGranted = true;

        } else {
            isAccessibilityGranted = false;
        }

        if (Build.VERSION.SDK_INT < 23) {
            isDrawOverAppsEnabled = true;
        } else {
            isDrawOverAppsEnabled = Settings.canDrawOverlays(this);
        }

        if (Build.VERSION.SDK_INT < 26) {
            isStickyNotificationShown = true;
        } else {
            isStickyNotificationShown = isStickyNotificationShown();
        }

        if (Build.VERSION.SDK_INT < 26) {
            isLocationPermissionGranted = true;
        } else {
            isLocationPermissionGranted = hasLocationPermission();
        }

        if (Log2.isLoggable(OnBoardingPermissionsActivity.logTag, Log.DEBUG)) {
            Log2.debug(OnBoardingPermissionsActivity.logTag, "isAllPermissionAvailable()  isAccessibilityGranted : " + isAccessibilityGranted + ", isDrawOverAppsEnabled : " + isDrawOverAppsEnabled);
        }

        if (!(isAccessibilityGranted && isDrawOverAppsEnabled && isStickyNotificationShown && isLocationPermissionGranted)) {
            isAllAvailable = false;
        }
        return isAllAvailable;
    }

    /**
     * Sends one "screen" report for this page, and only when the report manager says reporting is
     * available; onCreate calls it once.
     */
    private void reportScreenView() {
        ReportManager2 reportManager2 = new ReportManagerDelegate(this);
        if (reportManager2.isAvailable2()) {
            Report report = ReportBuilder.create("screen");
            report.putField("feature", "General");
            report.putField("screen", "Onboarding - Request Permissions");
            reportManager2.report2(report);
        }
    }

    /**
     * Asks for both location permissions under request code 103, answered in
     * onRequestPermissionsResult.
     */
    private void rebuildOptionMenu() {
        String[] locationPermissions = new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        ActivityCompat.requestPermissions(this, locationPermissions, 103);
    }

    /**
     * Opens this app's system details page under request code 104, so the user can grant location
     * there after the dialog can no longer be shown.
     */
    private void initDecorDelegate() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 104);
    }

    /**
     * startForegroundService exists from API 26, hence the guard. The service is started only when
     * the channel is enabled but no notification with the stcky_ntf_id id is active, so a second
     * start is avoided.
     */
    private void startStickyNotificationService() {
        if (Build.VERSION.SDK_INT >= 26) {
            if (isStickyNotificationShown()) {
                if (!NotificationStatus.isNotificationActive(this, getResources().getInteger(R.integer.stcky_ntf_id))) {
                    final Intent intent = GuideIntentFactory.create(this, "com.zenrivio.system.broadcast.listener");
                    startForegroundService(intent);
                }
            }
        }
    }

    /**
     * The settings page is opened under request code 102; on return, handleActivityResult tries to
     * start the sticky notification service.
     */
    private void openNotificationSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        startActivityForResult(intent, 102);
        ToastFactory
                .createWithText(this, getString(R.string.notification_tip), Toast.LENGTH_LONG)
                .show();
    }

    /**
     * The row is shown only on API 26+ while the "sticky" channel is disabled, and its checkbox
     * listener is attached only in that case.
     */
    private void setupNotificationRow() {

        if (Build.VERSION.SDK_INT < 26) {
            notificationContainer.setVisibility(View.GONE);
            notificationDivider.setVisibility(View.GONE);
        } else {
            if (isStickyNotificationShown()) {
                notificationContainer.setVisibility(View.GONE);
                notificationDivider.setVisibility(View.GONE);
            } else {
                notificationContainer.setVisibility(View.VISIBLE);
                notificationDivider.setVisibility(View.VISIBLE);

                notificationCheckBox.setOnCheckedChangeListener(checkedChangeListener);
            }
        }
    }

    /**
     * Shows the row again if the channel was disabled after onCreate, then syncs the box to the
     * channel state. The row is never hidden here, so after the user enables the channel it stays
     * visible, checked and unclickable.
     */
    private void updateNotificationRow() {

        if (Build.VERSION.SDK_INT >= 26) {
            if ((!isStickyNotificationShown()) && notificationContainer.getVisibility() != View.VISIBLE) {
                notificationContainer.setVisibility(View.VISIBLE);
                notificationDivider.setVisibility(View.VISIBLE);

                notificationCheckBox.setOnCheckedChangeListener(checkedChangeListener);
            }

            if (notificationContainer.getVisibility() == View.VISIBLE) {
                notificationCheckBox.setChecked(isStickyNotificationShown());
                if (isStickyNotificationShown()) {
                    notificationCheckBox.setClickable(false);
                }
            }
        }
    }

    /**
     * Shows the row only on API 26+ when shouldShowLocationRows is true, and attaches the checkbox
     * listener only then.
     */
    private void setupLocationRow() {

        if (Build.VERSION.SDK_INT < 26 || !shouldShowLocationRows()) {
            locationContainer.setVisibility(View.GONE);
            locationDivider.setVisibility(View.GONE);
        } else {
            locationContainer.setVisibility(View.VISIBLE);
            locationDivider.setVisibility(View.VISIBLE);

            locationCheckBox.setOnCheckedChangeListener(checkedChangeListener);

        }
    }

    /**
     * Same pattern as updateNotificationRow: reveal the row if the grant is missing, sync the box
     * to hasLocationPermission, and lock it once granted.
     */
    private void updateLocationRow() {
        if (Build.VERSION.SDK_INT >= 26 && shouldShowLocationRows()) {
            if ((!hasLocationPermission()) && locationContainer.getVisibility() != View.VISIBLE) {
                locationContainer.setVisibility(View.VISIBLE);
                locationDivider.setVisibility(View.VISIBLE);

                locationCheckBox.setOnCheckedChangeListener(checkedChangeListener);
            }
            if (locationContainer.getVisibility() == View.VISIBLE) {
                locationCheckBox.setChecked(hasLocationPermission());
                if (hasLocationPermission()) {
                    locationCheckBox.setClickable(false);
                }
            }
        }
    }

    /**
     * Both the "wp" component registration and the location feature flag in StateManager must be
     * true.
     */
    private boolean shouldShowLocationRows() {
        ComponentRegistrar registrar = new ComponentRegistrar(this);
        return registrar.isRegistered("wp") && StateManager.getInstance(this).isLocationFeatureEnabled();
    }

    /**
     * Only request code 102, the return from notification settings, is handled here beyond the
     * base class.
     */
    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        if (requestCode == 102) {
            startStickyNotificationService();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Log2.isLoggable(logTag, Log.DEBUG)) {
            Log2.debug(logTag, "oncreate called");
        }

        // Replaces the action bar with a custom title view that shows the cancel button, wired to
        // clickListener, and hides the back arrow.
        if (Build.VERSION.SDK_INT >= 11) {
            //Actionbar
            final ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setCustomView(R.layout.on_boarding_permission_title);
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                TextView actionBarTitle = (TextView) actionBar.getCustomView().findViewById(R.id.toolbar_title);
                actionBarTitle.setText(R.string.permission_title);
                final ImageButton cancelBtn = (ImageButton) actionBar.getCustomView().findViewById(R.id.img_actionbar_cancel);
                cancelBtn.setVisibility(View.VISIBLE);
                cancelBtn.setOnClickListener(clickListener);
                final ImageView backBtn = (ImageView) actionBar.getCustomView().findViewById(R.id.img_actionbar_back);
                backBtn.setVisibility(View.GONE);
            }
        }

        // The layout has to be set before any findViewById call below, or those lookups would
        // return null.
        setContentView(R.layout.onboarding_permissionsactivity);
        reportScreenView();
        accessibilityHeader = (TextView) findViewById(R.id.accessibility_header);
        drawTitle = (TextView) findViewById(R.id.draw_title);

        notificationDivider = findViewById(R.id.divider_notification);
        drawOverlayDivider = findViewById(R.id.divider_draw_overlay);
        locationDivider = findViewById(R.id.divider_location);

        accessibilityContent = (TextView) findViewById(R.id.accessibility_content);
        drawContent = (TextView) findViewById(R.id.draw_content);

        notificationContainer = findViewById(R.id.notification_container);
        findViewById(R.id.ll_notification_container).setOnClickListener(clickListener);
        notificationCheckBox = (CheckBox) findViewById(R.id.chk_notification);
        // Needs notificationContainer, notificationDivider and notificationCheckBox to be assigned
        // first, because it reads all three.
        setupNotificationRow();


        locationContainer = findViewById(R.id.location_container);
        findViewById(R.id.ll_location_container).setOnClickListener(clickListener);
        locationCheckBox = (CheckBox) findViewById(R.id.chk_location);
        // Relies on locationContainer, locationDivider and locationCheckBox being bound just
        // above.
        setupLocationRow();


        accessibilityContainer = (RelativeLayout) findViewById(R.id.accessibility_container);

        accessibilityCheckBox = (CheckBox) findViewById(R.id.chkAccessibility);
        drawOverlayCheckBox = (CheckBox) findViewById(R.id.chk_draw_overlay);
        proceedButton = (Button) findViewById(R.id.btn_proceed_action);
        accessibilityContainerLayout2 = (LinearLayout) findViewById(R.id.ll_draw_overlay_container);
        // The accessibility and overlay listeners are attached on every API level, unlike the
        // notification and location ones, which are set only when their rows are visible.
        accessibilityCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        drawOverlayCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        drawOverlayContainer = (RelativeLayout) findViewById(R.id.draw_overlay_container);
        proceedButton.setOnClickListener(clickListener);
        accessibilityContainerLayout = (LinearLayout) findViewById(R.id.ll_accessibility_container);
        accessibilityContainerLayout.setOnClickListener(clickListener);
        accessibilityContainerLayout2.setOnClickListener(clickListener);

        // The accessibility row is hidden below API 21 and the overlay row below API 23. This
        // matches the tiers used in canProceed and isAllPermissionAvailable.
        if (Build.VERSION.SDK_INT < 21) {
            accessibilityContainer.setVisibility(View.GONE);
        }
        if (Build.VERSION.SDK_INT < 23) {
            drawOverlayContainer.setVisibility(View.GONE);
            drawOverlayDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Removes both callbacks; otherwise a later policy or app-op change would call finish and
     * startActivity on a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        TopAppMonitor.getInstance(getApplicationContext()).removePolicyListener(monitorPolicyListener);
        if (drawOverlayOpListener != null) {
            ((AppOpsManager) getSystemService(Context.APP_OPS_SERVICE)).stopWatchingMode(drawOverlayOpListener);
            drawOverlayOpListener = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, which corresponds to coarse location in the order used
        // by rebuildOptionMenu.
        if (103 == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Refreshes the location row and the proceed button so they pick up the
                // new grant.
                updateLocationRow();
                updateProceedButton();
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                initDecorDelegate();
                ToastFactory.createWithResId(this, R.string.toast_tap_on_permission_in, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // finishOnboarding only schedules the finish, so the syncing below still runs on this
        // activity.
        if (isAllPermissionAvailable()) {
            finishOnboarding();
        }
        updateNotificationRow();
        updateLocationRow();
        // Registered on every resume and removed only in onDestroy.
        TopAppMonitor.getInstance(getApplicationContext()).addPolicyListener(monitorPolicyListener);
        accessibilityEnabled = AppMonitorPolicy.getInstance(getApplicationContext()).getMonitorPolicy() ==
                AppMonitorPolicy.MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE;
        accessibilityCheckBox.setVisibility(View.VISIBLE);
        accessibilityCheckBox.setChecked(accessibilityEnabled);
        // Locking a granted box keeps the user from unticking it, since unticking would not revoke
        // anything.
        if (accessibilityCheckBox.isChecked()) {
            accessibilityCheckBox.setClickable(false);
        }

        // The overlay box is synced only from API 23, the same level at which onCreate starts
        // showing that row.
        if (Build.VERSION.SDK_INT >= 23) {
            boolean isDrawOverAppsEnabled = Settings.canDrawOverlays(this);
            drawOverlayCheckBox.setVisibility(View.VISIBLE);
            drawOverlayCheckBox.setChecked(isDrawOverAppsEnabled);
            if (drawOverlayCheckBox.isChecked()) {
                drawOverlayCheckBox.setClickable(false);
            }
        }
        // Runs last so canProceed reads the checkbox states just set above.
        updateProceedButton();
    }

    /**
     * On the first pass the quick tour is marked as shown and opened. Later passes go to the main
     * screen with FLAG_ACTIVITY_CLEAR_TOP. This screen finishes in both cases.
     */
    private void finishOnboarding() {
        if (!StateManager.getInstance(this).isQuickTourShown()) {
            StateManager.getInstance(this).setQuickTourShown(true);
            startActivity(QuaveVexIntents.SHOW_QUICKTOUR.createIntent(this));
        } else {
            startActivity(GuideIntentFactory.create(getApplicationContext(), "mcafee.intent.action.main")
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        finish();
    }

    /**
     * The toast is skipped when app_short_name is empty. Otherwise that name is inserted into
     * toast_accessibility, and 6000 is passed to the factory as the duration.
     */
    private void showAccessibilityToast() {
        String appName = getString(R.string.app_short_name);
        if (!TextUtils.isEmpty(appName)) {
            ToastFactory
                    .createWithText(getApplicationContext(), StringFormatter.format(getString(R.string.toast_accessibility), new String[]{appName}), 6000)
                    .show();
        }
    }
}
