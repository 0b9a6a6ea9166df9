/*
 * Dispatcher activity with no screen of its own. onCreate sends the user to activation, PIN
 * creation or PIN entry, and handleActivityResult acts on the outcome and always finishes. The
 * static pendingAction chooses what a validated PIN does: 1 applies the mode from the selectedMode
 * extra, 3 applies EXTRA_MODE_TITLE unless the admin-mode extra is set, and 2 only clears it. Mode
 * changes go through ModeCredentials, show or hide the launcher alias, show a toast and may start
 * HomeActivity or the home screen. Action 1 also sends a report.
 */
package com.zenrivio.modes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenrivio.actionbar.ActionBarCallbacks;
import com.zenrivio.activityplugins.ActivityPluginCallbacks;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.ToastFactory;
import com.zenrivio.applock.AppLockFacade;
import com.zenrivio.modes.apps.LauncherApps;
import com.zenrivio.modes.apps.ModeCredentials;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.QuaveVexIntents;

public class AskMmsPinActivity extends  BaseActivity implements ActionBarCallbacks, ActivityPluginCallbacks {

    /**
     * Created in onCreate and used in handleActivityResult, which therefore depends on onCreate
     * having run.
     */
    LauncherApps modeController;
    String selectedMode;
    private boolean adminMode;
    private static String ENTER_PIN_EXTRA = "com.zenrivio.pinmanager.MainMenuPinActivity.enterPin";
    private static String SUBMIT_EXTRA = "com.zenrivio.pinmanager.MainMenuPinActivity.submit";
    /** Action to run once the PIN has been validated. */
    public static int pendingAction = 0;

    /**
     * Sends nothing unless the report manager is available. The previous mode goes in trigger and
     * the new mode in label.
     */
    private void reportProfileChanged(Context mContext, String previousMode, String currentMode){
        ReportManager2 mgr = new ReportManagerDelegate(mContext);
        if (mgr.isAvailable2()) {
            final Report report = ReportBuilder.create("event");
            report.put("event", "privacy_profile_changed");
            report.put( "category", "Profile");
            report.put( "action", "Profile Changed");

            report.put("label", currentMode);
            report.put("feature", "Privacy");
            report.put("trigger", previousMode);
            report.put("interactive", "true");
            report.put("userInitiated", "true");

            mgr.report2(report);
            Log2.debug("REPORT", "reportEventProfileChanged");
        }
    }

    @Override
    public void handleActivityResult( int requestCode, int resultCode, Intent data){
        boolean bIsPinValidated = false;

        // Request 5 (create PIN) succeeds on result 3 and request 11 (PIN entry) on 999. Any other
        // code or result leaves validation false.
        switch( requestCode)
        {
			case 5:
				// create PIN result
				if(resultCode == 3){
					bIsPinValidated = true;
				}
				break;
            case 11:
                // main menu PIN result
                if(resultCode == 999){
                    bIsPinValidated = true;
                }
                break;
        }
        // With no pending action a validated PIN changes nothing.
        if(bIsPinValidated && pendingAction == 0){

        }else if(bIsPinValidated && pendingAction == 1){
            pendingAction = 0;
            // Read before the mode is overwritten so the report can carry both the old and the new
            // mode.
            String previousMode = ModeCredentials.getCurrentMode(getApplicationContext());
            selectedMode = getIntent().getExtras().getString("selectedMode");
            ModeCredentials.setCurrentMode(selectedMode, getApplicationContext());

            // A non-empty mode shows the alias and opens HomeActivity with that title. A null or
            // empty mode is stored as empty, hides the alias and goes to the home screen.
            if(selectedMode != null && !selectedMode.equalsIgnoreCase("")){
                modeController.showLauncherAlias();
                ToastFactory.createWithText(this.getApplicationContext(), selectedMode +" "+this.getResources().getString(R.string.lbl_mode_activated), 1).show();
                Intent it = new Intent(this, HomeActivity.class);
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                it.putExtra("EXTRA_MODE_TITLE", selectedMode);
                startActivity(it);
            }else{
                ModeCredentials.setCurrentMode("", getApplicationContext());
                ToastFactory.createWithText(this.getApplicationContext(), this.getResources().getString(R.string.lbl_admin_mode_activated), 1).show();
                modeController.hideLauncherAlias();
                Intent it = new Intent(Intent.ACTION_MAIN);
                it.addCategory(Intent.CATEGORY_HOME);
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it);
                finish();
            }

            // Runs in both branches, so the report's label may be null or empty.
            reportProfileChanged(this.getApplicationContext(), previousMode, selectedMode);
        }
        else if(bIsPinValidated && pendingAction == 2){
            // nothing to do here
            pendingAction = 0;
        }else if(bIsPinValidated && pendingAction == 3){
            pendingAction = 0;
            /*it's for Home Activity*/
            selectedMode = getIntent().getExtras().getString("EXTRA_MODE_TITLE");

            // Bundle.getBoolean returns false when the extra is absent, so a missing extra takes
            // the mode-switch branch.
            this.adminMode = getIntent().getExtras().getBoolean(ModeExtras.ADMIN_MODE);

            if(!this.adminMode){

                ModeCredentials.suppressTemporarily();
                AppLockFacade appLockFacade = AppLockFacade.getInstance(this);
                appLockFacade.rescheduleCheck();
                HomeActivity.modeSwitched = true;

                ModeCredentials.setTempMode(selectedMode, getApplicationContext());
                ModeCredentials.setCurrentMode(selectedMode, getApplicationContext());
                modeController.showLauncherAlias();

                ToastFactory.createWithText(this.getApplicationContext(), selectedMode +" "+this.getResources().getString(R.string.lbl_mode_activated), 1).show();

                Intent it = new Intent(this, HomeActivity.class);
                it.putExtra("EXTRA_MODE_TITLE", selectedMode);
                startActivity(it);

            }else{
                ModeCredentials.setCurrentMode("", getApplicationContext());
                ToastFactory.createWithText(this.getApplicationContext(), this.getResources().getString(R.string.lbl_admin_mode_activated), 1).show();
                modeController.hideLauncherAlias();
            }
        }

        // On a failed PIN for action 1, HomeActivity reopens with the unchanged current mode.
        if(!bIsPinValidated && pendingAction == 1){
            Intent it = new Intent(this, HomeActivity.class);
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            it.putExtra("EXTRA_MODE_TITLE", ModeCredentials.getCurrentMode(getApplicationContext()));
            startActivity(it);
            pendingAction = 0;
        }else if(!bIsPinValidated && pendingAction == 2){
            //lets do nothing here
        }
        else if(pendingAction == 3){
            //lets do nothing here
        }
        // The child's result code is passed on unchanged, and the activity finishes on every path.
        setResult(resultCode);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log2.debug("AppLockLauncher", "onCreate");

        super.onCreate(savedInstanceState);

        // this activity is just a dispatcher

        //we need this reference whenever we will apply selected mode
        modeController = new LauncherApps(getApplicationContext());

        // When activation is required but not done, the activation screen opens and this activity
        // finishes without asking for a PIN, so no result comes back here.
        if (ConfigManager.getInstance(this).isActivationRequired()
                && !StateManager.getInstance(this).isActivated()) {
            startActivity(QuaveVexIntents.ACTIVATE_PHONE.toIntent(this));
            finish();
        } else {
            String userPin = StateManager.getInstance(this).getUserPin();
            // An empty or null stored PIN leads to PIN creation with request 5, otherwise to PIN
            // entry with request 11. These codes must match the cases in handleActivityResult.
            if (TextUtils.isEmpty(userPin)) {
                startActivityForResult(
                        QuaveVexIntents.SHOW_CREATE_PIN.toIntent(this),
                        5);
            } else {
                Intent intent = QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN
                        .toIntent(this);

                intent.putExtra(ENTER_PIN_EXTRA, getString(R.string.enter_pin));
                intent.putExtra(SUBMIT_EXTRA,
                        getString(R.string.al_btn_enter));
                startActivityForResult(intent,
                        11);

            }
        }
    }
}
