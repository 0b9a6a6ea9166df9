/*
 * Runs the PIN unlock screen on top of BasePinActivity, adding fingerprint unlock and a forgot-PIN
 * dialog. onCreate builds the fingerprint checker and its listener before super.onCreate. It
 * registers the checker only when the intent allows fingerprint, which is the default. A correct
 * PIN sets result 999. A verified fingerprint also resets the attempts limiter, reports an unlock
 * event and finishes. A fingerprint error stops listening and schedules a retry after five
 * seconds, and pausing or detaching cancels that retry. A static weak reference is set in onResume
 * and cleared in onDestroy, and it answers isActivityPresent.
 */
package com.zenrivio.pinmanager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.actionbar.ActionBarCallbacks;
import com.zenrivio.activityplugins.ActivityPluginCallbacks;
import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.AppDialog;
import com.zenrivio.app.DialogBuilder;
import com.zenrivio.app.ToastFactory;
import com.zenrivio.biometric.AuthError;
import com.zenrivio.biometric.FingerprintListener;
import com.zenrivio.fingerprint.FingerprintChecker;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.utils.DisplayUtils;
import com.zenrivio.utils.PINUtils;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Constants;

import java.lang.ref.WeakReference;

public class MainMenuPinActivity extends BasePinActivity implements
        ActionBarCallbacks, ActivityPluginCallbacks {
    /**
     * Static so that isActivityPresent can be called without an instance; it is weak so it does
     * not keep a destroyed activity in memory. It starts empty.
     */
    private static WeakReference<Activity> activeInstance = new WeakReference<Activity>(null);
    private Activity activity = this;
    private static String reasonExtraKey = "com.zenrivio.pinmanager.MainMenuPinActivity.reason";
    /**
     * Bundle keys for the error dialog name and the reason text that are kept across recreation.
     */
    private final String errorMsgKey = "BUNDLE_ERROR_MSG";
    private final String reasonOfPinKey = "BUNDLE_REASON_OF_PIN";
    /**
     * Holds a Constants.DialogID name that onRestoreInstanceState turns back into an error dialog.
     */
    private String errorMessage = null;
    private String reason = "";
    LayoutInflater inflater;
    TitleHolder titleHolder = null;
    private TextView fingerprintStatusView;
    /**
     * Starts true. onError sets it false and onAuthenticated sets it true again. It lets verifyPin
     * run despite a locked limiter and controls whether the fingerprint tips are shown.
     */
    private boolean fingerprintActive = true;
    private FingerprintChecker fingerprintHelper;
    /**
     * Posted 5000 ms after a fingerprint error to start listening again; onPause and
     * onDetachedFromWindow remove it.
     */
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if (fingerprintHelper != null) {
                fingerprintHelper.startListening();
            }
        }
    };

    private FingerprintListener authListener = null;

    /**
     * Finds the status view the first time it is needed. A null or empty message is replaced with
     * the generic check-failed string, and the text is always red.
     */
    private void showFingerprintMessage(final CharSequence message) {
        if (fingerprintStatusView == null) {
            fingerprintStatusView = (TextView) findViewById(ResourceIds.IdRes.tv_fingerprint);
        }

        if (fingerprintStatusView != null) {
            CharSequence s = message;
            if (message == null || message.length() == 0) {
                s = getString(ResourceIds.StringRes.ws_fingerprint_check_failed);
            }
            fingerprintStatusView.setText(s);
            fingerprintStatusView.setTextColor(getResources().getColor(ResourceIds.ColorRes.red));
        }
    }

    /**
     * True only when the referenced activity is still reachable and not finishing.
     */
    public static boolean isActivityPresent() {
        if (Log2.isLoggable("MainMenuPinActivity", Log.DEBUG)) {
            Log2.debug("MainMenuPinActivity", "isActivityPresent: return " +
                    (activeInstance.get() != null && !activeInstance.get().isFinishing()));
        }
        return activeInstance.get() != null && !activeInstance.get().isFinishing();
    }

    private boolean shouldUseFingerprint() {
        Intent intent = getIntent();
        // Fingerprint is used unless the caller passes false in the extra.
        return intent.getBooleanExtra("key_bool_use_fingerprint", true);
    }

    /**
     * Posts the update to the UI thread, so callers on any thread can use it; it overwrites any
     * red failure text with the tips string.
     */
    private void showFingerprintTips() {
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fingerprintStatusView == null) {
                    fingerprintStatusView = (TextView) findViewById(ResourceIds.IdRes.tv_fingerprint);
                }

                fingerprintStatusView.setText(ResourceIds.StringRes.ws_fingerprint_tips);
            }
        });
    }

    /**
     * Sends a "fingerprint_unlock_screen" event with the device's ANDROID_ID as trigger, and only
     * when the report manager says it is available.
     */
    private void reportFingerprintUnlock() {
        if (activity != null) {
            String android_id = Settings.Secure.getString(activity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            Context appContext = activity.getApplicationContext();
            ReportManager2 rm = new ReportManagerDelegate(appContext);
            if (rm.isAvailable2()) {
                Report report = ReportBuilder.create("event");
                report.put("event", "fingerprint_unlock_screen");
                report.put("feature", "General");
                report.put("trigger", android_id);
                report.put("category", "Fingerprint");
                report.put("action", "Fingerprint Unlocked");
                report.put("interactive", String.valueOf(true));
                report.put("userInitiated", String.valueOf(true));
                report.put("desired", String.valueOf(false));
                rm.report2(report);
            }
        }
    }

    @Override
    protected void verifyPin(String pin) {
        // PIN checking goes ahead when the limiter is not locked, or when it is locked but
        // fingerprint is still active. After an onError, a locked limiter blocks it.
        if (!attemptsLimiter.isLocked() || fingerprintActive) {
            super.verifyPin(pin);
        }
        // Posted whatever the PIN outcome, so the tips come back after each attempt while
        // fingerprint is active.
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                if (fingerprintActive) {
                    showFingerprintTips();
                }
            }
        });
    }

    @Override
    public void onPinCancelled() {
        // Only sets the result; this method does not finish the activity.
        setResult(1);
    }

    @Override
    public void onPinSuccess() {
        Log2.debug("MainMenuPinActivity", "");
        finishWithCode();
    }

    @Override
    public void onPinFailure() {
        if (fingerprintActive) {
            showFingerprintTips();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log2.debug("MainMenuPinActivity", "onCreate in mainmenupinactivity extends askpinactivity ..... in pinmanager");
        inflater = LayoutInflater.from(this);
        titleHolder = new TitleHolder();

        setCancelable(false);
		// All fingerprint setup is done before super.onCreate runs, so the checker and its
		// listener exist from the start.
		fingerprintHelper = new FingerprintChecker(activity);
        authListener = new FingerprintListener() {
            @Override
            public void onAuthenticated() {
                Log2.debug("MainMenuPinActivity", "CheckListener#onAuthenticated ");
                fingerprintActive = true;
				showFingerprintTips();
             }

            @Override
            public void onFailed(AuthError error) {
                Log2.debug("MainMenuPinActivity", "CheckListener#onFailed");
                // The PIN error banner is hidden so the fingerprint message is the only error
                // shown.
                msgBanner.setVisibility(View.GONE);
                String message = error.getErrorMessage();
                showFingerprintMessage(message);
            }

            @Override
            public void onVerified(Object obj) {
                Log2.debug("MainMenuPinActivity", "CheckListener#onVerified");
                msgBanner.setVisibility(View.GONE);
                // Order: result 999, clear the attempt lockout, report the unlock, then finish.
                onPinSuccess();
                attemptsLimiter.reset();
                reportFingerprintUnlock();
                finish();
            }

            @Override
            public void onRemoved() {
                Log2.debug("MainMenuPinActivity", "CheckListener#onRemoved ");
                // When fingerprints are removed, listening stops and the screen closes without
                // calling onPinSuccess.
                fingerprintHelper.stopListening();
                finish();
            }

            @Override
            public void onError(AuthError error) {
                Log2.debug("MainMenuPinActivity", "CheckListener#onError");
                // Marking fingerprint inactive makes a locked limiter block PIN checks again.
                // Listening stops, and retryRunnable restarts it 5 * 1000 = 5000 ms later.
                fingerprintActive = false;
                String message = error.getErrorMessage();
                showFingerprintMessage(message);
				fingerprintHelper.stopListening();
                UiThread.postDelayed(retryRunnable, 5 * 1000);
            }
        };
        fingerprintHelper.addListener(authListener);

        if (shouldUseFingerprint()) {
            registerListener(fingerprintHelper);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Detaches and stops the checker and clears the static reference, so isActivityPresent
        // returns false afterwards.
        super.onDestroy();

        fingerprintHelper.removeListener(authListener);
        fingerprintHelper.stopListening();

        titleHolder = null;
        activeInstance = new WeakReference<Activity>(null);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels a pending retry so the checker is not restarted after the view is gone.
        UiThread.removeCallbacks(retryRunnable);
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Same cancellation on pause, so no listening restarts while the screen is in the
        // background.
        UiThread.removeCallbacks(retryRunnable);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // A saved DialogID name is turned back into its enum and its error dialog shown again; the
        // reason is restored only when it is non-empty.
        String errorMsg = savedInstanceState.getString(errorMsgKey);
        errorMessage = errorMsg;
        if (errorMessage != null) {
            Constants.DialogID dialogID =  Constants.DialogID.valueOf(errorMessage);
            if (dialogID != null) {
                showErrorDialog(activity, dialogID);
            }
        }

        errorMsg = savedInstanceState.getString(reasonOfPinKey);
        if (errorMsg != null && errorMsg.length() > 0) {
            reason = errorMsg;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log2.debug("MainMenuPinActivity", "onResume: Setting weak reference");
        // The layout_fingerprint section shows only when a checker exists, reports itself
        // available, and the intent allows fingerprint.
        activeInstance = new WeakReference<Activity>(this);
        if (fingerprintHelper != null && fingerprintHelper.isAvailable() && shouldUseFingerprint()) {
            findViewById(ResourceIds.IdRes.layout_fingerprint).setVisibility(View.VISIBLE);
        } else {
            findViewById(ResourceIds.IdRes.layout_fingerprint).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (errorMessage != null) {
            savedInstanceState.putString(errorMsgKey, errorMessage);
        }

        if (reason != null && reason.length() > 0) {
            savedInstanceState.putString(reasonOfPinKey, reason);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        Log2.debug("MainMenuPinActivity", "onUserLeaveHint");
        // The base handling is skipped while the activity is suspended, for example during the SMS
        // permission request in the forgot-PIN dialog.
        if (!isSuspended()) {
            super.onUserLeaveHint();
        }

    }

    /**
     * Reads the reason from the intent on each call. It returns null once titleHolder has been
     * cleared in onDestroy. The title is hidden when the reason is empty.
     */
    @Override
    public View createPinView() {
        View rebuildTaskView = null;
        Intent intent = getIntent();

        reason = intent.getStringExtra(reasonExtraKey);
        if (titleHolder != null) {
            rebuildTaskView = inflater.inflate(ResourceIds.LayoutRes.mm_reason_pin, null);
            titleHolder.title = (TextView) rebuildTaskView.findViewById(ResourceIds.IdRes.mm_title);
            rebuildTaskView.setTag(titleHolder);

            if (!TextUtils.isEmpty(reason)) {
                titleHolder.title.setText(reason);
            } else {
                titleHolder.title.setVisibility(View.GONE);
            }
        }
        return rebuildTaskView;
    }

    /**
     * Builds the forgot-PIN dialog with three buttons: email a reset, send a temporary PIN to a
     * buddy by SMS, and cancel. The SIM state, region and buddy count are read once here, not when
     * the dialog is shown.
     */
    @Override
    public AppDialog getDialogBuilder() {
        final boolean isInvalidSim = CommonPhoneUtils.checkSimState(activity);
        final boolean legalRegion = PINUtils.isLegalRequirementRegion(this);
        String dialogPrompt;
        final StateManager state =  StateManager.getInstance(getApplicationContext());
        final int buddyCount = state.getBuddies().size();
        final Context appContext = getApplicationContext();
        DialogBuilder.Builder builder = new DialogBuilder.Builder(this);
        final MainMenuPinActivity self = this;

		dialogPrompt = getString(ResourceIds.StringRes.ws_send_reset_pin_message);

            builder.setTitle(ResourceIds.StringRes.forgot_pin).setMessageText(dialogPrompt, true);

            builder.setPositiveButton(ResourceIds.StringRes.ws_send_reset_pin_to_yourself,
                    0, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            // When offline, only the no-internet error is shown; no email is sent
                            // and no event is reported.
                            final NetworkInfo.State networkState = PINUtils.getNetworkState(self);
                            if (NetworkInfo.State.DISCONNECTED.equals(networkState)) {
                                MainMenuPinActivity.this.showErrorDialog(self, Constants.DialogID.ERROR_NO_INTERNET);
                                return;
                            }

                            PINUtils.emailResetPin(appContext);
							MainMenuPinActivity.this.showErrorDialog(self, Constants.DialogID.FORGOT_WS_PIN);
                            reportEvent("application_pin_forgot_email",
                                    "Application - PIN Forgot Email Sent",
                                    "Application - PIN Forgot");
                        }
                    });

            builder.setButton(ResourceIds.StringRes.ws_send_temporary_pin_to_buddy,
                    2, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            reportEvent("application_pin_forgot_buddy_sms",
                                    "Application - PIN Forgot Buddy SMS Sent",
                                    "Application - PIN Forgot");

                            // The activity is suspended while the permission prompt is up. Its
                            // earlier state is restored on the UI thread when the result arrives.
                            final boolean wasSuspended = isSuspended();
							setSuspended(true);
							final String[] permissions = {Manifest.permission.SEND_SMS};
                            ((BaseActivity)self).requestPermissions(permissions, new BaseActivity.PermissionCallback() {
                                @Override
                                public void onPermissionsResult(String[] requestedPermissions,
                                                                boolean[] permissionInfo,
                                                                String[] explainPermissions,
                                                                boolean[] denialInfo) {

                                    UiThread.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setSuspended(wasSuspended);
                                        }
                                    });

                                    // Only when every requested permission is granted and a SIM
                                    // check passes is the SMS sent; a failed send shows the
                                    // invalid-SIM dialog. A denial shows a toast.
                                    if (PermissionUtil.allTrue(permissionInfo)) {
                                        if (CommonPhoneUtils.checkSimState(self) || CommonPhoneUtils.checkSimCard(self)) {
                                            if (PINUtils.sendTempPinSms(self)) {
                                            	DisplayUtils.createDialog(self, Constants.DialogID.PIN_TEMP_SENT, null);
                                            } else {
                                                DisplayUtils.createDialog(self, Constants.DialogID.PIN_TEMP_INVALID_SIM, null);
                                            }
                                        } else {
                                            MainMenuPinActivity.this.showErrorDialog(self, Constants.DialogID.PIN_TEMP_INVALID_SIM);
                                        }
                                    } else {
                                        ToastFactory.createWithResId(self, ResourceIds.StringRes.ws_no_permissions_tips, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    });

            builder.setNegativeButton(ResourceIds.StringRes.btn_cancel, 1,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Do nothing.
                        }
                    });

        final AppDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                // The neutral button is hidden for an invalid SIM or a legal-requirement region.
                // Otherwise it is usable only with buddies; for example, 0 buddies leaves it shown
                // but disabled.
                if (isInvalidSim || legalRegion) {
                    button.setVisibility(View.GONE);
                } else if (buddyCount > 0) {
                    button.setEnabled(true);
                    button.setClickable(true);
                } else {
                    button.setEnabled(false);
                    button.setClickable(false);
                }
            }
        });

        return dialog;
    }

    public void finishWithCode() {
        // Only records result 999; finishing is left to the caller, as in onVerified.
        setResult(999);
    }

    /**
     * Set as the tag of the reason view so the title TextView travels with it.
     */
    static class TitleHolder {
        TextView title;
    }
}
