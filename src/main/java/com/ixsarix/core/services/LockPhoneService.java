/*
 * Runs a full-screen lock overlay for the device. Each start either handles the UNLOCK action or
 * builds, or unhides, the lock windows, applies the lock command extras and shows the PIN screen.
 * Wrong PINs and wrong security answers are counted and saved in the lk_pin_pref preferences; past
 * a configured maximum they start a CountdownTimer lockout whose ticks refresh an error banner,
 * and set multiples of failures take a front-camera photo that is saved and uploaded. One floating
 * sub-view hosts the emergency list, dialogs, forgot-PIN options and security questions. Call
 * state, screen on/off and top-app changes hide and restore the overlay, and a correct PIN,
 * fingerprint or unlock command removes it and stops the service.
 */
package com.ixsarix.core.services;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;
import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.BaseService;
import com.zenrivio.app.ToastFactory;
import com.zenrivio.biometric.AuthError;
import com.zenrivio.biometric.FingerprintListener;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.capability.CapabilityManager;
import com.zenrivio.capability.telephony.TelephonyCapability;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.ServerInterface;
import com.zenrivio.commands.Commands;
import com.zenrivio.fingerprint.FingerprintChecker;
import com.zenrivio.monitor.AppMonitorPolicy;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.product.ProductInfo;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.utils.CompatibilityUtils;
import com.zenrivio.utils.DisplayUtils;
import com.zenrivio.utils.PINUtils;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.utils.Snapshot;
import com.zenrivio.utils.WindowManagerWrapper;
import com.zenrivio.widget.RadioButton;
import com.zenrivio.widget.RelativeLayout;
import com.zenrivio.widget.WidgetManager;
import com.zenrivio.wsstorage.BuddyEntry;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.commands.CommandWrapper;
import com.ixsarix.commands.FindDeviceCommand;
import com.ixsarix.commands.LockCommand;
import com.ixsarix.core.CountdownTicker;
import com.ixsarix.core.CountdownTimer;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.managers.BrandingManager;
import com.ixsarix.managers.DeviceManager;
import com.ixsarix.managers.PhotoUploader;
import com.ixsarix.utils.AlarmPlayer;
import com.ixsarix.utils.BuddyUtils;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.PinMessageMapper;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.QuaveVexIntents;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Started and bound service. It is its own CountdownTicker listener for the PIN lockout timer,
 * while a SecurityTimerCallback instance plays that role for the security-question timer, so the
 * two lockouts never share callbacks.
 */
public class LockPhoneService extends BaseService
        implements CountdownTicker.CountdownListener, CountdownTicker.CountdownCompletionListener {
    /**
     * Public, static and mutable. loadEmergencyList tests it with String.contains(mcc), so a 911
     * entry that the platform does not already treat as an emergency number is dropped whenever
     * this string contains the current MCC as a substring.
     */
    public static String restrictedMcc911 = "450";
    /**
     * Selectors passed to showLockSubView; each value matches one case of its switch, where 1
     * shows forgot-PIN options, 2 sends the reset e-mail, 5 the emergency list, 6 the SIM-added
     * dialog and 7 the security questions, while 3 and 4 only log.
     */
    private final int FORGOT_PIN_OPTIONS_DIALOG_ID = 1;
    private final int FORGOT_PIN_SEND_EMAIL_DIALOG_ID = 2;
    private final int NETWORK_UNAVAILABLE_DIALOG_ID = 3;
    private final int SIM_NOT_READY_DIALOG_ID = 4;
    private final int EMERGENCY_LIST_ID = 5;
    private final int SIM_IMSI_ADDED_ID = 6;
    private final int SECURITY_QUESTIONS_ID = 7;
    /**
     * Name of the one SharedPreferences file that holds all lockout state below; clearPinPrefs
     * wipes every key in it at once, so a successful unlock resets attempt counts, countdowns and
     * the lockout start time together.
     */
    private final String PIN_PREFS_NAME = "lk_pin_pref";
    /**
     * Persisted pinAttempts, written after each wrong PIN and read back in setupPinInput, so the
     * count survives the service being stopped and restarted.
     */
    private final String LOCK_ATTEMPT_COUNT = "usr_attempt";
    /**
     * Seconds left in the PIN lockout, rewritten on every tick; setupPinInput restarts the timer
     * from it when it still holds at least 60 seconds.
     */
    private final String LOCK_COUNTDOWN_LEFT = "tick_sec_remaining";
    /**
     * Seconds left in the security-question lockout, kept the same way as the PIN countdown and
     * read by setupSecurityQuestions and showSecurityErrorBanner.
     */
    private final String SECURITY_QUESTION_COUNTDOWN_LEFT = "tick_security_question_sec_remaining";
    /**
     * Persisted securityAttempts, so reopening the question view after a restart still shows the
     * right warning or lockout.
     */
    private final String RESET_PIN_ATTEMPT = "reset_pin_attempt";
    /**
     * Epoch time in seconds at which the PIN lockout began; the screen-on receiver multiplies it
     * by 1000 to recompute the remaining lockout when no timer object exists.
     */
    private final String ACTUAL_DISABLE_TIME = "actual_disable_time";
    /**
     * Compared with equals against the fac extra; the value is a String, so the test is ordinary
     * string equality and an absent extra yields false.
     */
    private static final Object facEnabledValue = "1";
    /**
     * Default only; onCreate replaces it from ConfigManager. Zero means no limit:
     * handleWrongPinAttempt then only takes a photo and returns false, and startPinLockTimer does
     * nothing.
     */
    private int maxPinAttempts = 10;
    /**
     * Not reassigned in this class, so security questions always lock out after three wrong
     * answers; zero would disable counting in handleWrongAnswer and the timer in
     * startSecurityQuestionTimer.
     */
    private int maxSecurityAttempts = 3;
    /**
     * Lockout length shared by PIN and security-question lockouts. It is divided by 1000 for
     * persisted seconds and by 60000 for banner minutes; the default 3,600,000 gives 3600 seconds
     * and 60 minutes.
     */
    private int lockDurationMillis = 60 * 60 * 1000;
    /**
     * Root of the lock overlay. Null means no overlay exists; non-null with a null window token
     * means hidden (detached by hideLockScreen) rather than removed, and onStartCommand and
     * unHideLockScreen rely on that distinction.
     */
    private View lockView = null;
    /**
     * Opaque view added as its own window next to lockView and always removed and re-added with
     * it.
     */
    private View navBarView = null;
    /**
     * Container inside lockView for every sub-view; it is looked up in showLockScreen, so
     * sub-views can only be shown after that.
     */
    private View floatingViewHolder;
    /**
     * Inflated lazily by showLockSubView and reused for the emergency list, dialogs, forgot-PIN
     * options and questions; methods that touch it assume showLockSubView already ran.
     */
    private View emergencyListView;
    /**
     * errorBanner and errorText are found in setupLockScreen and hold PIN-related warnings on the
     * main lock page.
     */
    private View errorBanner;
    private TextView errorText;
    
    /**
     * Kept so unHideLockScreen can re-add the same views with exactly the parameters used by
     * addLockWindow.
     */
    WindowManager.LayoutParams lockViewParams;
    WindowManager.LayoutParams navBarParams;
    
    /**
     * Serializes onStartCommand and the camera capture requests issued from wrong-attempt
     * handlers.
     */
    private Object lockMutex = new Object();
    /**
     * Substring looked for in the top activity class name; when found, the top-app listener hides
     * the overlay so the dialer stays usable.
     */
    private final String EMERGENCY_ACTIVITY = "EmergencyDialer";
    /**
     * Substring matched the same way, but only while changePinInProgress is true.
     */
    private final String CHANGE_PIN_ACTIVITY = "ChangePinActivity";
    private Context appContext;
    /**
     * Question texts from resources, indexed by question1Index..question3Index.
     */
    String[] securityQuestions = null;

    /**
     * Expected answers parsed from stored state; input is trimmed and compared to these ignoring
     * case.
     */
    String answer1 = "", answer2 = "", answer3 = "";
    /**
     * Number of questions, 1 to 3. One question uses only slot 3, two use slots 2 and 3, three use
     * all slots; parseSecurityQuestions fills slots from the last one backwards.
     */
    int securityQuestionCount = 2, question1Index = 0, question2Index = 0, question3Index = 0;
    /**
     * 1x1 pixel front-camera preview added to lockView, needed by Snapshot to take photos while
     * the overlay is shown.
     */
    private Snapshot.CameraSurfaceView cameraSurface;

    /**
     * Last intent passed to onStartCommand for a lock, exposed through getLockIntent.
     */
    private Intent lockIntent = null;
    /**
     * Obtained through reflection on TelephonyManager; stays null if reflection fails, so
     * dialNumber and endEmergencyCall retry initializeTelephony before use.
     */
    private ITelephony telephonyService = null;
    private TelephonyManager telephonyManager;
    /**
     * Looked up only below API 18, where dialNumber invokes it instead of the two-argument call.
     */
    private Method callMethod;
    /**
     * Index 0 always holds the localized emergency-dial label, not a number; the list is rebuilt
     * on each loadEmergencyList call.
     */
    private ArrayList<CharSequence> emergencyNumbers = null;
    /**
     * callOffhook and callRinging mirror the last call state seen by phoneStateListener.
     */
    private boolean callOffhook = false;
    private boolean callRinging = false;
    /**
     * Comma-separated MCC codes tested with String.contains, which is a substring test rather than
     * a list lookup.
     */
    private String restrictedMccs = "310,311,312,313,314,315,316";
    /**
     * True from launching the change-PIN activity until its result broadcast arrives; lets the
     * top-app listener hide the overlay for that activity.
     */
    private boolean changePinInProgress = false;
    private AppConfigStore wsStorage = null;
    /**
     * Created on first playAlarm and kept so later stops reach the same player.
     */
    private AlarmPlayer alarmPlayer = null;
    /**
     * One-shot flag: the next top-app change hides the overlay and clears it.
     */
    boolean hideOnTopAppChange = false;
    private boolean alarmLooping = true;
    private String lockMessage = "";
    boolean alarmEnabled = false;
    /**
     * Set from the fac extra; makes showLockScreen schedule an alarm stop and makes that stop also
     * call CommandWrapper.stopAlarm.
     */
    boolean fastAlarmMode = false;
    /**
     * "1" or null plays the bundled alarm; "2" the default alarm tone; "3" the default ringtone
     * unless its title is null, empty or contains "Unknown", then the bundled alarm; any other
     * value the default ringtone.
     */
    String alarmTone = "1";
    /**
     * Parsed from the lr extra; getLockTriggerName, showLockScreen, unlockDevice and the photo
     * rules branch on it.
     */
    private int lockReason = 0;
    /**
     * True while a sub-view has taken focus from the lock page; dismissSubView restores focus only
     * when it is set.
     */
    private boolean subViewShowing;

    /**
     * Put back into the PIN field by setupPinInput; nothing in this class assigns it.
     */
    String pinText = "";
    public boolean pinUnlocked = false;
    /**
     * Goes false on a fingerprint error and true on the next onAuthenticated; while true, PIN
     * banners also refresh the fingerprint tip.
     */
    private boolean fingerprintReady = true;
    /**
     * Stored by snapshotCallback against each saved photo name so the uploader side can tell how
     * it was triggered.
     */
    private int snapshotType;

    /**
     * -1 means no PIN error message is mapped; otherwise a string resource id from
     * PinMessageMapper.
     */
    private int errorCode = -1;

    /**
     * Non-null exactly while a PIN lockout countdown runs; isPinLockActive and isPinLockedOut read
     * this.
     */
    private CountdownTimer pinLockTimer = null;
    private int pinAttempts = 0;
    private int securityAttempts = 0;
    private CountdownTimer securityQuestionTimer = null;
    /**
     * Returned by onBind so bound clients can call the public methods directly.
     */
    private final IBinder binder = new LocalBinder();
    private boolean pendingCameraCapture = false;
    /**
     * Created in showLockScreen; startSecurityQuestionTimer receives it as both tick and
     * completion listener.
     */
    private SecurityTimerCallback securityTimerListener = null;

    /**
     * Exact activity class names for which the overlay is hidden; isEmergencyActivity synchronizes
     * on this list.
     */
    private List<String> allowedActivities = new ArrayList<String>() {
        private static final long serialVersionUID = 1244947786271888300L;

        {
            add("com.lge.cmas.ui.CmasMessageAlert");
            add("com.android.phone.LGEmergencyListActivity");
        }
    };

    /**
     * Fetched lazily in startTopAppMonitor; dialNumber and the screen-on receiver read it and
     * assume it was set.
     */
    private TopAppMonitor topAppMonitor = null;
    /**
     * Created on the first registerFingerprintListener call and reused across hide and unhide
     * cycles.
     */
    private FingerprintChecker fingerprintChecker = null;

    /**
     * Input filter for the answer fields: keeps letters, digits and space characters and drops
     * everything else. Android treats a null return as accepting the source unchanged, so a
     * replacement is returned only when something was dropped or a space got an image span; "ab-1"
     * becomes "ab1" while "ab1" returns null. Here it is built with a null drawable, so "a b" is
     * also accepted as typed.
     */
    private static class AlphanumericInputFilter implements InputFilter {
        private final Drawable drawable;

        AlphanumericInputFilter(Drawable drawable) {
            this.drawable = drawable;
        }

        @Override
        public CharSequence filter (CharSequence src, int start, int end, Spanned status, int dStart, int dEnd) {
            boolean hasSpecial = false;
            SpannableStringBuilder sb = new SpannableStringBuilder();
            char c;

            // Walks only the inserted range start..end of the source, not the existing text in the
            // field.
            for (int i = start; i < end; i++) {
                c = src.charAt(i);
                if (Character.isLetterOrDigit(c)) {
                    sb.append(c);
                } else if (Character.isSpaceChar(c)) {
                    sb.append(c);
                    if (drawable != null) {
                        int index = sb.length() - 1;
                        //Replace the space char with image.
                        sb.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE),
                                index, index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        hasSpecial = true;
                    }
                } else {
                    hasSpecial = true;
                }
            }
            // Null tells the framework to insert the original characters as they are.
            return hasSpecial ? sb : null;
        }
    }

    /**
     * Used when the PIN attempt limit is zero: every wrong PIN then takes a photo as long as the
     * mugshot feature is on and, when the user controls it, the user setting allows it.
     */
    private void forceCaptureCamera() {
        Log2.debug("LockPhoneService", "forceCaptureCam on LockPhoneService");
        StateManager stateManager = StateManager.getInstance(getApplicationContext());
        boolean isCaptureCamera = true;
        ConfigManager cfgManager = ConfigManager.getInstance(appContext);
        // When mugshots are not user controlled, capture is always allowed here; the stored user
        // choice is read only in the user-controlled case.
        if (cfgManager.isMugshotUserControlled()) {
            isCaptureCamera = stateManager.isCaptureCamera();
        }
        if (WSFeatureConfig.EMugshot.isEnabled(this) && isCaptureCamera) {
            synchronized (lockMutex) {
                Log2.debug("LockPhoneService", "clickPickture on LockPhoneService");
                // Set before the request so snapshotCallback records this type with the saved
                // photo.
                snapshotType = 2;
                Snapshot.getInstance().takePicture(this, snapshotCallback, cameraSurface);
            }
        }
    }

    /**
     * Counts one wrong security answer, may take a photo, shows the matching warning and starts
     * the lockout on the last allowed attempt. Returns false without counting anything when the
     * answer limit is zero.
     */
    private boolean handleWrongAnswer() {
        boolean retVal = true;
        // A zero limit disables both counting and lockout, so nothing is saved either.
        if (maxSecurityAttempts == 0) {
            retVal = false;
        } else {
            securityAttempts++;
            StateManager stateManager = StateManager.getInstance(getApplicationContext());
            boolean isCaptureCamera = true;
            ConfigManager cfgManager = ConfigManager.getInstance(appContext);
            if (cfgManager.isMugshotUserControlled()) {
                isCaptureCamera = stateManager.isCaptureCamera();
            }
            if (WSFeatureConfig.EMugshot.isEnabled(this) && isCaptureCamera) {
                int wrongPwdAttemptAllowed = 0;
                if (cfgManager.isMugshotUserControlled()) {
                    wrongPwdAttemptAllowed = stateManager.getDevicePasswordAttempts();
                } else {
                    cfgManager = ConfigManager.getInstance(appContext);
                    wrongPwdAttemptAllowed = cfgManager
                            .getInt(ConfigManager.Configuration.MUGSHOT_WRONG_PWD_ATTEMPT);
                }
                // Non-positive configured thresholds become 1, meaning a photo on every failure.
                wrongPwdAttemptAllowed = wrongPwdAttemptAllowed <= 0 ? 1
                        : wrongPwdAttemptAllowed;
                // Capped at the answer limit so a photo is taken no later than the lockout; a
                // configured 5 with the limit 3 becomes 3.
                if (wrongPwdAttemptAllowed > maxSecurityAttempts) {
                    wrongPwdAttemptAllowed = maxSecurityAttempts;
                }
                Log2.debug("LockPhoneService", "wrongPwdAttemptAllowed = "
                        + wrongPwdAttemptAllowed);
                int wrongUnsafePwdAttemptAllowed = ConfigManager
                        .getInstance(this)
                        .getInt(ConfigManager.Configuration.MUGSHOT_WRONG_UNSAFE_PWD_ATTEMPT);
                wrongUnsafePwdAttemptAllowed = wrongUnsafePwdAttemptAllowed <= 0 ? 1
                        : wrongUnsafePwdAttemptAllowed;
                Log2.debug("LockPhoneService", "wrongUnsafePwdAttemptAllowed = "
                        + wrongUnsafePwdAttemptAllowed);
                int wrongFindDevicePwdAttemptAllowed = ConfigManager
                        .getInstance(this)
                        .getInt(ConfigManager.Configuration.MUGSHOT_WRONG_FIND_DEVICE_PWD_ATTEMPT);
                wrongFindDevicePwdAttemptAllowed = wrongFindDevicePwdAttemptAllowed <= 0 ? 1
                        : wrongFindDevicePwdAttemptAllowed;
                if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
                    Log2.debug("LockPhoneService",
                        "wrongFindDevicePwdAttemptAllowed = "
                                + wrongFindDevicePwdAttemptAllowed);
                }

                String findDeviceStatus = wsStorage.getFindDeviceStatus();
                // A photo is taken when the attempt count is a multiple of any active threshold:
                // the general one, the SIM-change one when lockReason is 4, or the find-device one
                // while that status is "1". With thresholds 2, 3 and 1 and find-device off,
                // attempts 2, 3 (only if lockReason is 4) and 4 trigger.
                if ((securityAttempts % wrongPwdAttemptAllowed == 0)
                        || ((lockReason == 4) && (securityAttempts % wrongUnsafePwdAttemptAllowed == 0))
                        || ((findDeviceStatus != null) && (findDeviceStatus
                                .equalsIgnoreCase("1")) && (securityAttempts % wrongFindDevicePwdAttemptAllowed == 0))) {
                    Log2.debug("LockPhoneService", "clicking photo");
                    synchronized (lockMutex) {
                        Snapshot.getInstance().takePicture(this,
                                snapshotCallback, cameraSurface);
                    }
                }
            } else {
                Log2.debug("LockPhoneService",
                        "Mugshot feature is not enabled or user setting is off");
            }

            // With the limit 3: attempt 1 shows how many remain (3 - 1 = 2), attempt 2 warns that
            // the next failure locks, and attempt 3 starts the lockout.
            if (securityAttempts < maxSecurityAttempts - 1) {
                ErrorMessage errorMessage = ErrorMessage.WARN_N_FAILED_ATTEMPT_LEFT;
                showSecurityErrorBanner(errorMessage);
            } else if (securityAttempts == maxSecurityAttempts - 1) {
                ErrorMessage errorMessage = ErrorMessage.WARN_NEXT_FAILED_ATTEMPT_LOCK;
                showSecurityErrorBanner(errorMessage);
            } else {
                // The remaining seconds are saved before the banner is built, because
                // PIN_ENABLE_TIME_LEFT reads them back from preferences.
                int maxAttempts = maxSecurityAttempts;
                int countDownSeconds = lockDurationMillis / 1000;
                savePrefInt(SECURITY_QUESTION_COUNTDOWN_LEFT, countDownSeconds);
                ErrorMessage errorMessage = ErrorMessage.PIN_ENABLE_TIME_LEFT;
                showSecurityErrorBanner(errorMessage);
                startSecurityQuestionTimer(lockDurationMillis, maxAttempts, 60,
                        securityTimerListener, securityTimerListener);
            }
            // Saved on every counted failure so setupSecurityQuestions can restore the banner
            // later.
            savePrefInt(RESET_PIN_ATTEMPT, securityAttempts);
        }
        return retVal;
    }

    /**
     * Locked out only while the count has reached the limit and a timer runs; after the timer ends
     * the count may still be at the limit without a lockout. Both operands are plain reads, so the
     * non-short-circuit & changes nothing.
     */
    private boolean isPinLockedOut() {
        return ((pinAttempts >= maxPinAttempts) & isPinLockActive());
    }

    /**
     * Same rule for security answers, based on securityQuestionTimer.
     */
    private boolean isSecurityLockedOut() {
        return ((securityAttempts >= maxSecurityAttempts) & isSecurityLockActive());
    }

    /**
     * Hides the banner and floating holder and clears the item list; requires emergencyListView to
     * exist. Focus goes back to the lock page only if a sub-view had taken it.
     */
    private void dismissSubView() {
        View messageBanner = emergencyListView.findViewById(R.id.msgBanner);
        messageBanner.setVisibility(View.GONE);
        floatingViewHolder.setVisibility(View.GONE);

        ViewGroup listLayout = (ViewGroup) emergencyListView
                .findViewById(R.id.item_holder);
        listLayout.removeAllViews();
        // Guarding with the flag keeps a second dismiss from re-enabling focus again.
        if (subViewShowing) {
            subViewShowing = false;
            setLockViewFocusable(true);
        }
    }

    /**
     * Sends the forgot-PIN e-mail unless the network reports DISCONNECTED; any other state,
     * including null, goes ahead. The outcome is shown through showDialogMessage.
     */
    private void sendForgotPinEmail() {

        NetworkInfo.State networState = PINUtils.getNetworkState(appContext);
        // equals on the constant side, so a null state simply counts as connected.
        if (NetworkInfo.State.DISCONNECTED.equals(networState)) {
            showDialogMessage(Constants.DialogID.ERROR_NO_INTERNET, false);
        } else {
            PINUtils.emailResetPin(getApplicationContext());
            showDialogMessage(Constants.DialogID.FORGOT_WS_PIN, false);
            reportAppEvent("application_pin_forgot_email",
                            "Application - PIN Forgot Email Sent",
                            "Application - PIN Forgot");
        }
    }

    /**
     * Fills the sub-view with one clickable row per emergency entry; needs loadEmergencyList to
     * have run. Row 0, the label, opens the platform emergency dialer; other rows are dialed
     * directly only when the SIM is ready.
     */
    private void showEmergencyList() {
        subViewShowing = true;
        setLockViewFocusable(false);
        LinearLayout listLayout = (LinearLayout) emergencyListView
                .findViewById(R.id.item_holder);
        TextView title = (TextView) emergencyListView
                .findViewById(R.id.title);
        title.setText(R.string.ws_emergency_select);

        RadioGroup forgotPinOptions = (RadioGroup)emergencyListView.findViewById(R.id.radio_forgot_pin_options);
        forgotPinOptions.setVisibility(View.GONE);

        // One listener serves every row and finds the row's position from its text.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView t = (TextView) v;
                // indexOf returns the first match, so a number listed twice resolves to its first
                // position, which dials the same number.
                int index = emergencyNumbers.indexOf(t.getText());
                if (index == 0) {
                    dialNumber(getEmergencyNumberAt(index), true);
                } else {
                    if (CommonPhoneUtils.isSimReady(appContext)) {
                        String number = getEmergencyNumberAt(index);
                        dialNumber(number, false);
                    } else {
                        showDialogMessage(
                                Constants.DialogID.ERROR_INVALID_SIM_STATE,
                                false);
                    }
                }
                dismissSubView();
            }
        };

        // Order matches emergencyNumbers, so the row position equals the list index used by the
        // click listener.
        ArrayList<CharSequence> emergencyList = getEmergencyList();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < emergencyList.size(); i++) {
            CharSequence number = emergencyList.get(i);

            TextView listItem = (TextView) inflater.inflate(
                    R.layout.lock_view_emergency_list_item, null);
            listItem.setText(number);
            listItem.setOnClickListener(clickListener);
            // Focus starts on the first row so keypad navigation begins at the emergency dialer
            // entry.
            if (i == 0) {
                listItem.requestFocus();
            }
            listLayout.addView(listItem);
        }
        listLayout.setVisibility(View.VISIBLE);

        emergencyListView.findViewById(R.id.lock_btn_continue).setVisibility(
                View.GONE);

        Button cancelButton = (Button) emergencyListView
                .findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSubView();
            }
        });
        cancelButton.setVisibility(View.VISIBLE);
        CompatibilityUtils.setBackgroundKeepPadding(cancelButton,
                R.drawable.bg_button_primary);
        cancelButton.setTextColor(getResources().getColor(
                R.color.emphatic_text_on_dark_btn));
    }

    /**
     * Shows the security-question form inside the sub-view. The form has its own submit and cancel
     * buttons, so the shared continue and cancel buttons are hidden, and the container is anchored
     * to the top instead of the centre set by showLockSubView.
     */
    private void showSecurityQuestions() {
        subViewShowing = true;
        setLockViewFocusable(false);
        ViewGroup listLayout = (ViewGroup) emergencyListView
                .findViewById(R.id.item_holder);
        listLayout.removeAllViews();
        LinearLayout listLayout1 = (LinearLayout) emergencyListView
                .findViewById(R.id.item_holder);
        Button cancelButton = (Button) emergencyListView
                .findViewById(R.id.cancel);
        Button continueButton = (Button) emergencyListView
                .findViewById(R.id.lock_btn_continue);

        TextView title = (TextView) emergencyListView
                .findViewById(R.id.title);
        title.setText(getText(R.string.ws_answer_security_question_title));

        LayoutInflater inflater1 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout listItem1 = (LinearLayout) inflater1.inflate(R.layout.ask_security_question_view, null);

        // The item holder's parent must be the custom RelativeLayout inside a FrameLayout, or
        // these casts fail.
        RelativeLayout layout = (RelativeLayout) listLayout1.getParent();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout
                .getLayoutParams();
        params.gravity = Gravity.TOP;
        layout.setLayoutParams(params);

        // Form added before setupSecurityQuestions, which looks its fields up by id inside
        // emergencyListView.
        listLayout1.addView(listItem1);
        continueButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);

        listLayout1.setVisibility(View.VISIBLE);

        RadioGroup forgotPinOptions = (RadioGroup)emergencyListView.findViewById(R.id.radio_forgot_pin_options);
        forgotPinOptions.setVisibility(View.GONE);

        setupSecurityQuestions();
    }

    /**
     * Reflects the last OFFHOOK or IDLE state from phoneStateListener.
     */
    private boolean isCallOffhook() {
        return callOffhook;
    }

    /**
     * Zero before the first loadEmergencyList; afterwards at least 1 because of the label entry.
     */
    private int getEmergencyListSize() {
        return (emergencyNumbers != null) ? emergencyNumbers.size() : 0;
    }

    private ArrayList<CharSequence> getEmergencyList() {
        return emergencyNumbers;
    }

    /**
     * Rebuilds emergencyNumbers: the dial label first, then, only with CALL_PHONE granted,
     * filtered numbers for the current MCC and finally the contact numbers of stored buddies.
     * Without the permission the list holds only the label, so a tap dials the emergency dialer
     * directly.
     */
    private void loadEmergencyList() {
        Context mContext = getApplicationContext();
        String emergencyNumberList = null;

        // A fresh list each call, so repeated taps never duplicate entries.
        emergencyNumbers = new ArrayList<CharSequence>();
        emergencyNumbers.add(getString(R.string.ws_lock_emergency_dial));

        if (PermissionUtil.hasAllRuntimePermissions(mContext,
                new String[] { "android.permission.CALL_PHONE" })) {
            // The SIM MCC is the fallback; a network operator string longer than three characters
            // wins and supplies its first three digits.
            String mcc = CommonPhoneUtils.getSimMcc(mContext);
            String mcc1 = telephonyManager.getNetworkOperator();

            // Example: operator "31026" gives MCC "310"; a three-character value is not used.
            if ((mcc1 != null) && (mcc1.length() > 3)) {
                mcc = mcc1.substring(0, 3);
            }

            // No core list is fetched when the SIM id is "0", leaving only the label and buddies.
            if (CommonPhoneUtils.getSimId(mContext) != "0") {
                emergencyNumberList = CommonPhoneUtils.getEmergencyNumbers(mcc);
            }

            Log2.debug("LockPhoneService", "emergency list from core  "
                        + emergencyNumberList);

            // Entries are split on ';'. For an empty MCC every contains test succeeds, since every
            // string contains the empty string.
            if (emergencyNumberList != null) {
                for (String token : emergencyNumberList.split(";")) {
                    // A number the platform does not recognize is kept, except 112 in a listed MCC
                    // on a build where isAttOperator is false, and 911 when restrictedMcc911
                    // contains the MCC.
                    if (!PhoneNumberUtils.isEmergencyNumber(token)) {
                        if ((!token.equals("112") || isAttOperator() || !restrictedMccs.contains(mcc))
                                && (!token.equals("911") || !restrictedMcc911.contains(mcc))) {
                            emergencyNumbers.add(token);
                        }
                    } else {
                        // A number the platform does recognize is normally left out because the
                        // label entry already reaches the emergency dialer; 911 in a listed MCC
                        // and 112 when isAttOperator is true are still added for direct dialing.
                        if (restrictedMccs.contains(mcc) && token
                                        .equals("911")) {
                            emergencyNumbers.add(token);
                        }
                        if (token.equals("112") && isAttOperator()) {
                            emergencyNumbers.add(token);
                        }
                    }
                }
            } else {
                Log2.debug("LockPhoneService", "emergency list is null ");
            }

            if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
                Log2.debug("LockPhoneService", "emergency list is  " + emergencyNumbers);
            }

            // add Buddy contacts only when device is safe
            if (!CommonPhoneUtils.isDeviceUnsafe(mContext)) {
                Vector<BuddyEntry> buddies = AppConfigStore.getInstance(
                        mContext).getBuddies();
                int size = buddies.size();
                for (int i = 0; i < size; i++) {
                    BuddyEntry buddy = buddies.get(i);
                    emergencyNumbers.add(buddy.getField(1));
                }
            }
        }
    }

    /**
     * Fetches ITelephony through the hidden getITelephony method; any reflection failure is only
     * logged and leaves telephonyService unchanged.
     */
    private void initializeTelephony() {
        if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
            Log2.debug("LockPhoneService",
                    "initializeTelephonyIfNull on null mTelephonyManager"
                            + telephonyManager);
        }
        try {
            Method m = Class.forName(telephonyManager.getClass().getName())
                    .getDeclaredMethod("getITelephony");
            if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
                Log2.debug("LockPhoneService", "m in initializeTelephonyIfNull "
                        + m);
            }
            // setAccessible is needed because the method is not public; it can throw, which the
            // catch below absorbs.
            m.setAccessible(true); // if security settings allow this
            telephonyService = (ITelephony) m.invoke(telephonyManager);
            if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
                Log2.debug("LockPhoneService", "mItelephone " + telephonyService);
            }
        } catch (Exception e) {
            if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
                Log2.debug("LockPhoneService", "callManager()", e);
            }
        }
    }

    /**
     * Restores the overlay once the emergency dialer is no longer the top task; while it still is,
     * it checks again 500 ms later, forming a polling loop started by dialNumber.
     */
    private void checkTopActivity() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            ActivityManager.RunningTaskInfo appInfo = activityManager.getRunningTasks(1).get(0);
            // Compared by package name against every activity that resolves the emergency dial
            // action.
            if (!isEmergencyDialerTask(appInfo)) {
                unHideLockScreen();
            } else {
                scheduleCheckTask(false);
            }
        }
    }

    /**
     * Any package that handles this action counts as an emergency dialer for
     * isEmergencyDialerTask.
     */
    private List<ResolveInfo> queryEmergencyDialers() {
        Intent intent = new Intent("com.android.phone.EmergencyDialer.DIAL");
        return getPackageManager().queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
    }

    /**
     * Ends the current call; returns false when no TelecomManager is available or the reflected
     * call fails.
     */
    private boolean endEmergencyCall() {
        // From API 26 the public TelecomManager.endCall is used; older versions go through
        // reflection on ITelephony.
        if (Build.VERSION.SDK_INT >= 26) {
            TelecomManager telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager != null) {
                return telecomManager.endCall();
            }
        } else {
            // Any failure, including a null telephonyService after a failed retry, is caught and
            // reported as false.
            try {
                if (telephonyService == null) {
                    if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
                        Log2.debug("LockPhoneService", "mItelephone is null endCall again initializing");
                    }
                    initializeTelephony();
                }
                return (Boolean) ITelephony.class.getMethod("endCall").invoke(telephonyService);
            } catch (Exception e) {
                Log2.debug("LockPhoneService", "End call failed");
            }
        }
        return false;
    }

    /**
     * Safe to call before listening starts, since only a non-null manager is touched; LISTEN_NONE
     * drops all events for this listener.
     */
    private void stopCallStateListener() {
        Log2.debug("LockPhoneService", "******* Stop TAPI Listener ************");
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * After registering, the current state is replayed when a call is already ringing or active,
     * so the lock screen buttons match a call that began before the service started.
     */
    private void startCallStateListener() {
        Log2.debug("LockPhoneService", "******* Start TAPI Listener ************");
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // Assumes telephonyManager was set, which onCreate does just before calling this.
        int callState = telephonyManager.getCallState();
        if (TelephonyManager.CALL_STATE_RINGING == callState
                || TelephonyManager.CALL_STATE_OFFHOOK == callState) {
            phoneStateListener.onCallStateChanged(callState, "");
        }
    }

    /**
     * Removes the overlay, which also stops the service, and broadcasts the unlock to this
     * package. In admin lock mode with lockReason 8 and an active device admin, it also clears the
     * device password and resets admin lock mode.
     */
    private void unlockDevice() {
        removeLockScreen();
        // The API level check uses a helper rather than Build.VERSION; all four conditions must
        // hold.
        if (CommonPhoneUtils.isAdminLockMode()
                && CommonPhoneUtils.getApiLevel(this) > 7
                && (lockReason == 8 && DeviceManager.getInstance(
                getApplicationContext()).isAdminActive())) {
            CommonPhoneUtils.setAdminUnlockInProgress(true);
            DeviceManager.getInstance(getApplicationContext()).clearPassword();
            CommonPhoneUtils.resetAdminLock(this);
            CommonPhoneUtils.setAdminLockMode(false);
        }
        // The first call already set lockView to null, so this call only repeats the listener
        // stop, stopSelf and flag resets.
        removeLockScreen();
        
        // Both broadcasts are limited to this app's package with setPackage.
        Intent intent = new Intent(QuaveVexIntents.PHONE_UNLOCKED
                .toString()).setPackage(getPackageName());
        sendBroadcast(intent);
        Intent pinAnalyticsIntent = new Intent(
                "com.ixsarix.unlocked_with_matching_pin")
                .setPackage(getPackageName());
        sendBroadcast(pinAnalyticsIntent);
    }

    /**
     * Registers topAppListener; registration is repeated after each unhide because
     * removeLockScreen and onDestroy unregister it.
     */
    private void startTopAppMonitor() {
        Log2.debug("LockPhoneService", "LockPhoneService, startTopAppMonitor()");
        if (topAppMonitor == null) {
            topAppMonitor = TopAppMonitor
                    .getInstance(getApplicationContext());
        }
        if (topAppMonitor != null) {
            topAppMonitor.registerListener2(
                    topAppListener, 100);
        }
    }

    /**
     * Does nothing when the monitor was never fetched.
     */
    private void stopTopAppMonitor() {
        Log2.debug("LockPhoneService", "LockPhoneService, stopTopAppMonitor()");
        if (topAppMonitor != null) {
            topAppMonitor.unregisterListener(
                    topAppListener);
        }
    }

    /**
     * Fills the question form from stored state and wires its fields. When the stored string is
     * empty, the previous indexes and answers stay, which at start means count 2, index 0 and
     * empty answers. It then restores the banner and lockout state from preferences.
     */
    private void setupSecurityQuestions() {
        if (maxSecurityAttempts == 0) {
            resetSecurityState();
        }
        StateManager stateManager = StateManager.getInstance(getApplicationContext());

        // Parsed before reading indexes so the questions shown match the stored answers.
        String questions1 = stateManager.getSecurityQuestions();
        if (!TextUtils.isEmpty(questions1)) {
            parseSecurityQuestions(questions1);
        }
        // Indexes come from the stored string and are used as array positions without a range
        // check.
        securityQuestions = getResources().getStringArray(R.array.ws_security_questions);
        TextView question3TextView = (TextView) emergencyListView.findViewById(R.id.spinner_question_3);
        question3TextView.setText(securityQuestions[question3Index]);
        // Slot 3 is always shown; one question hides slots 1 and 2, two questions hide slot 1,
        // three show all.
        if (securityQuestionCount == 1) {
            TextView textView = (TextView) emergencyListView.findViewById(R.id.spinner_question_2);
            textView.setVisibility(View.GONE);

            TextView textView1 = (TextView) emergencyListView.findViewById(R.id.spinner_question_1);
            textView1.setVisibility(View.GONE);
        } else if (securityQuestionCount == 2) {
            TextView questionTextView2 = (TextView) emergencyListView.findViewById(R.id.spinner_question_2);
            questionTextView2.setText(securityQuestions[question2Index]);

            TextView textView1 = (TextView) emergencyListView.findViewById(R.id.spinner_question_1);
            textView1.setVisibility(View.GONE);
        } else {
            TextView questionTextView1 = (TextView) emergencyListView.findViewById(R.id.spinner_question_2);
            questionTextView1.setText(securityQuestions[question2Index]);

            TextView questionTextView = (TextView) emergencyListView.findViewById(R.id.spinner_question_1);
            questionTextView.setText(securityQuestions[question1Index]);
        }
        // The same filter array is shared by all three answer fields.
        EditText answer1 = (EditText) emergencyListView.findViewById(R.id.answer1);
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new AlphanumericInputFilter(null);
        answer1.setFilters(filters);
        // With three questions, Next on answer 1 moves focus to answer 2; otherwise answer 1 is
        // hidden.
        if (securityQuestionCount == 3) {
            TextView.OnEditorActionListener editorActionListener1 = new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        EditText ans1 = (EditText) emergencyListView.findViewById(R.id.answer2);
                        ans1.setFocusable(true);
                        ans1.setFocusableInTouchMode(true);
                        ans1.requestFocus();
                        handled = true;
                    }
                    return handled;
                }
            };
            answer1.setOnEditorActionListener(editorActionListener1);
            answer1.setSingleLine(true);
            answer1.setLines(1);
            answer1.setHorizontallyScrolling(false);
            answer1.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        } else {
            answer1.setVisibility(View.GONE);
        }

        // Answer 2 is shown for two or three questions, and Next moves to answer 3.
        EditText answer2EditText = (EditText) emergencyListView.findViewById(R.id.answer2);
        answer2EditText.setFilters(filters);
        if (securityQuestionCount > 1) {
            TextView.OnEditorActionListener editorActionListener2 = new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        EditText ans1 = (EditText) emergencyListView.findViewById(R.id.answer3);
                        ans1.setFocusable(true);
                        ans1.setFocusableInTouchMode(true);
                        ans1.requestFocus();
                        handled = true;
                    }
                    return handled;
                }
            };
            answer2EditText.setOnEditorActionListener(editorActionListener2);
            answer2EditText.setSingleLine(true);
            answer2EditText.setLines(1);
            answer2EditText.setHorizontallyScrolling(false);
            answer2EditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        } else {
            answer2EditText.setVisibility(View.GONE);
        }

        EditText answer3EditText = (EditText) emergencyListView.findViewById(R.id.answer3);
        answer3EditText.setFilters(filters);
        // Done on the last field closes the keyboard and submits, the same as the submit button.
        TextView.OnEditorActionListener editorActionListener3 = new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager methodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    methodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    checkSecurityAnswers();
                    handled = true;
                }
                return handled;
            }
        };
        answer3EditText.setOnEditorActionListener(editorActionListener3);
        answer3EditText.setSingleLine(true);
        answer3EditText.setLines(1);
        answer3EditText.setHorizontallyScrolling(false);
        answer3EditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Submit and cancel belong to the inflated form, so they are wired here rather than in
        // showSecurityQuestions.
        Button securityQuestionSubmit = (Button) emergencyListView.findViewById(R.id.securityQuestionSubmit);
        securityQuestionSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkSecurityAnswers();
            }
        });

        // Cancel closes the form and always gives focus back to the lock page.
        Button securityQuestionCancel = (Button) emergencyListView.findViewById(R.id.securityQuestionCancel);
        securityQuestionCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissSubView();
                setLockViewFocusable(true);
            }
        });

        // Restores state from preferences; at least 60 saved seconds means a lockout is still
        // running.
        int countDownLeft = getPrefInt(SECURITY_QUESTION_COUNTDOWN_LEFT, 0);
        if (securityAttempts == 0) {
            View messageBanner = emergencyListView.findViewById(R.id.msgBanner);
            messageBanner.setVisibility(View.GONE);
        }
        // Nothing is shown before the first wrong answer.
        if (securityAttempts > 0) {
            // If no timer object exists, for example after a restart, the lockout is restarted
            // from the saved seconds; 120 saved seconds restart it with 120,000 ms.
            if (countDownLeft / 60 > 0) {
                if (securityQuestionTimer != null) {
                    ErrorMessage errorMessage = ErrorMessage.PIN_ENABLE_TIME_LEFT;
                    showSecurityErrorBanner(errorMessage);
                } else {
                    ErrorMessage errorMessage = ErrorMessage.PIN_ENABLE_TIME_LEFT;
                    showSecurityErrorBanner(errorMessage);
                    startSecurityQuestionTimer(countDownLeft * 1000,
                            maxSecurityAttempts, 60, securityTimerListener,
                            securityTimerListener);
                }
            } else {
                // Below the lockout threshold: with the limit 3 and one failure, the banner
                // reports 2 attempts left; at two failures, the last-attempt text.
                if (securityAttempts < maxSecurityAttempts - 1) {
                    Spanned errBanner = Html.fromHtml(String.format(Locale.US,
                            getResources().getString(
                                    R.string.ws_warning_n_attempts_left),
                            maxSecurityAttempts - securityAttempts));
                    View messageBanner = emergencyListView.findViewById(R.id.msgBanner);
                    messageBanner.setVisibility(View.VISIBLE);
                    TextView textView = (TextView) messageBanner
                            .findViewById(R.id.pm_errorText);
                    textView.setText(errBanner);
                } else if (securityAttempts >= maxSecurityAttempts - 1) {
                    Spanned errBanner = Html.fromHtml(String.format(Locale.US,
                            getResources().getString(
                                    R.string.ws_last_wrong_answer_attempt)));
                    View messageBanner = emergencyListView.findViewById(R.id.msgBanner);
                    messageBanner.setVisibility(View.VISIBLE);
                    TextView textView = (TextView) messageBanner
                            .findViewById(R.id.pm_errorText);
                    textView.setText(errBanner);
                }
            }
        }

        // Fields stay disabled, and are cleared, while a question lockout is running.
        setAnswerFieldsEnabled(!isSecurityLockedOut());
    }

    /**
     * Validates the visible answers and either starts a PIN change or counts a failure. Only
     * fields for the current question count must be non-empty, input is trimmed, and each answer
     * is compared ignoring case.
     */
    private void checkSecurityAnswers() {
        boolean isPassed = false;
        boolean answersAreEmpty = true;

        String ansString1 = ((EditText) emergencyListView.findViewById(R.id.answer1)).getText().toString().trim();
        String ansString2 = ((EditText) emergencyListView.findViewById(R.id.answer2)).getText().toString().trim();
        String ansString3 = ((EditText) emergencyListView.findViewById(R.id.answer3)).getText().toString().trim();
        // Counts outside 1 to 3 leave answersAreEmpty true, so the form always reports an invalid
        // answer.
        switch (securityQuestionCount) {
            case 1:
                answersAreEmpty = TextUtils.isEmpty(ansString3);
                break;
            case 2:
                answersAreEmpty = (TextUtils.isEmpty(ansString2) || TextUtils
                        .isEmpty(ansString3));
                break;
            case 3:
                answersAreEmpty = (TextUtils.isEmpty(ansString1)
                || TextUtils.isEmpty(ansString2) || TextUtils
                .isEmpty(ansString3));
                break;
        }

        // Empty input shows a message but does not count as a wrong attempt.
        if (answersAreEmpty) {
            View messageBanner = emergencyListView.findViewById(R.id.msgBanner);
            TextView textView = (TextView) messageBanner
                    .findViewById(R.id.pm_errorText);
            textView.setText(R.string.ws_security_invalid_answer);
            messageBanner.setVisibility(View.VISIBLE);
        } else {
            // For counts outside 1 to 3 isPassed stays false and a wrong attempt is counted.
            switch (securityQuestionCount) {
                case 1:
                    isPassed = ansString3.equalsIgnoreCase(answer3);
                    break;
                case 2:
                    isPassed = ansString2.equalsIgnoreCase(answer2) &&
                                ansString3.equalsIgnoreCase(answer3);
                    break;
                case 3:
                    isPassed = ansString1.equalsIgnoreCase(answer1) &&
                        ansString2.equalsIgnoreCase(answer2) &&
                        ansString3.equalsIgnoreCase(answer3);
                    break;
            }
            // On success all security lockout state is cleared before the temporary PIN is made.
            if (isPassed) {
                resetSecurityState();
                dismissSubView();
                // The generated PIN is passed to the change-PIN activity as an extra, so the user
                // can set a new PIN without knowing the old one.
                String pin = PINUtils.generateTempPin(getApplicationContext());

                if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
                    Log2.debug("LockPhoneService", "Temporary PIN generated");
                }

                Intent intent = QuaveVexIntents.CHANGE_PIN_FROM_TEMP_PIN
                        .getIntent(appContext).addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        | Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("com.ixsarix.temp_pin", pin)
                        .putExtra("com.ixsarix.change_pin_reason",
                                PINUtils.PIN_CHANGE_REASON.CHANGE_FROM_LOCK
                                        .name());

                if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
                    Log2.debug("LockPhoneService", "intent set for receiving = "
                            + intent.getAction());
                }

                // Registered before startActivity so the result broadcast for this action is
                // received; the receiver unregisters itself after one matching broadcast.
                IntentFilter intf = new IntentFilter(intent.getAction());
                registerChangePinResultReceiver(intf);

                // NEW_TASK is required because a service has no activity task to start into.
                startActivity(intent);

                // Must be set before the overlay goes away so the top-app listener lets the
                // change-PIN activity stay visible.
                changePinInProgress = true;

                // Only hides the windows; lockView is kept so the overlay can come back if the
                // change is abandoned.
                hideLockScreen();
            } else {
                handleWrongAnswer();
            }
        }
    }

    /**
     * Sends a temporary PIN by SMS to buddies. It does nothing when
     * CommonPhoneUtils.isDeviceUnsafe is true, and it stops with a message when airplane mode is
     * on or the SIM is not ready.
     */
    private void sendTempPinSms() {
        Context appCtx = appContext;

        if (!CommonPhoneUtils.isDeviceUnsafe(appCtx)) {
            // Any non-zero airplane setting counts as on; 0 is the default when the setting is
            // absent.
            int airplaneModeOn = 0;
            airplaneModeOn = Settings.System.getInt(
                    appCtx.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0);
            if (0 != airplaneModeOn) {
                Log2.debug("LockPhoneService", "Airplane Mode on");
                showDialogMessage(Constants.DialogID.DEVICE_LOCK_AIRPLANE_MODE_ON, false);
            } else {
                // A SIM that is not ready cannot send SMS, so the invalid-SIM message is shown
                // instead.
                if (!CommonPhoneUtils.isSimReady(appCtx)) {
                    Log2.debug("LockPhoneService",
                            "SIM not ready - cannot send SMS");
                    showDialogMessage(Constants.DialogID.ERROR_INVALID_SIM_STATE, false);
                } else {
                    Log2.debug("LockPhoneService", "sending SMS");
                    if (PINUtils.sendTempPinSms(appCtx)) {
                        showDialog(Constants.DialogID.PIN_TEMP_SENT);
                        reportAppEvent("application_pin_forgot_buddy_sms",
                                "Application - PIN Forgot Buddy SMS Sent",
                                "Application - PIN Forgot");
                    } else {
                        showDialog(Constants.DialogID.PIN_TEMP_INVALID_SIM);
                    }
                }
            }
        }
    }

    /**
     * Maps lockReason to the report trigger label. Reasons 0, 3 and 8 give an empty label that is
     * still reported, while any unlisted reason gives null, which makes reportLockEvent skip the
     * report.
     */
    private String getLockTriggerName() {
        String trigger = null;
        if (lockReason == 9) {
            trigger = "Wearable Disconnected";
        } else if (lockReason == 10) {
            trigger = "Wearable";
        } else if (lockReason == 4) {
            trigger = "SIM Changed";
        } else if (lockReason == 5) {
            trigger = "Web";
        } else if (lockReason == 3 || lockReason == 8 || lockReason == 0) {
            trigger = "";
        } else if (lockReason == 1) {
            trigger = "Network Lost";
        } else if (lockReason == 11) {
            trigger = "Text Command";
        }
        return trigger;
    }

    /**
     * Convert to TimeLeft enum
     * @param hours - hours left
     * @param minutes - minutes left
     * @return TimeLeft
     */
    private TimeLeft toTimeLeft(int hours, int minutes) {
        // Examples: (0, 1) and (0, 0) both give the one-minute case because minutes > 1 is false;
        // (1, 30) gives one hour and N minutes; (2, 0) gives N hours. Negative input gives
        // TimeLeftUNKNOWN, which callers turn into a null message and so no banner.
        TimeLeft retVal = TimeLeft.TimeLeftUNKNOWN;
        if ((hours >= 0) && (minutes >= 0)) {
            if (0 == hours) {
                retVal = (minutes > 1) ? TimeLeft.PIN_ENABLE_N_MIN_LEFT
                        : TimeLeft.PIN_ENABLE_ONE_MIN_LEFT;
            } else if (1 == hours) {
                if (0 == minutes) {
                    retVal = TimeLeft.PIN_ENABLE_ONE_HOUR_LEFT;
                } else {
                    retVal = (minutes > 1) ? TimeLeft.PIN_ENABLE_ONE_HH_N_MM_LEFT
                            : TimeLeft.PIN_ENABLE_ONE_HH_ONE_MM_LEFT;
                }
            } else {
                if (0 == minutes) {
                    retVal = TimeLeft.PIN_ENABLE_N_HOUR_LEFT;
                } else {
                    retVal = (minutes > 1) ? TimeLeft.PIN_ENABLE_N_HH_N_MM_LEFT
                            : TimeLeft.PIN_ENABLE_N_HH_ONE_MM_LEFT;
                }
            }
        }
        return retVal;
    }

    /**
     * The parameter named maxSecurityAttempts shadows the field, so the guard reads the field
     * through this while the timer receives the parameter. The completion callback compares that
     * value with the field, so passing any other count would leave the fields disabled when it
     * ends.
     */
    private void startSecurityQuestionTimer(int countDownMillis,
            int maxSecurityAttempts, int secondsInterval,
            SecurityTimerCallback onCompletionListener,
            SecurityTimerCallback onTickListener) {
        // Fields are disabled first, then any running timer is cancelled so only one lockout
        // countdown exists.
        if (this.maxSecurityAttempts != 0) {
            setAnswerFieldsEnabled(false);
            if (securityQuestionTimer != null) {
                securityQuestionTimer.cancel();
            }
            securityQuestionTimer = null;
            // Arguments: total millis, the count echoed back on completion, and the tick interval
            // in seconds; the listener receives the remaining seconds on each tick.
            securityQuestionTimer = new CountdownTimer(countDownMillis,
                    maxSecurityAttempts, secondsInterval, onCompletionListener,
                    onTickListener);
            securityQuestionTimer.start();
        }
    }

    /**
     * PIN version of the lockout timer; does nothing when the PIN limit is zero.
     * onCountdownComplete re-enables input only when the echoed count equals maxPinAttempts.
     */
    private void startPinLockTimer(long countDownMillis,
            int maxPinAttempCount, int secondsInterval,
            CountdownTicker.CountdownCompletionListener onCompletionListener,
            CountdownTicker.CountdownListener onTickListener) {
        if (maxPinAttempts != 0) {
            setPinInputEnabled(false);
            if (pinLockTimer != null) {
                pinLockTimer.cancel();
            }
            pinLockTimer = null;
            // Replacing the field after cancelling the old timer keeps isPinLockActive tied to the
            // newest countdown.
            pinLockTimer = new CountdownTimer(countDownMillis,
                    maxPinAttempCount, secondsInterval, onCompletionListener,
                    onTickListener);
            pinLockTimer.start();
        }
    }

    /**
     * Starts the looping alarm sound chosen by alarmTone, creating the player on first use. A
     * downloaded alarm.wav under the files directory is preferred over the bundled raw resource.
     */
    private void playAlarm(Context context) {
        if (alarmPlayer == null) {
            alarmPlayer = new AlarmPlayer(this);
        }
        Ringtone ringtone = RingtoneManager.getRingtone(this,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        String title = null;
        if (ringtone != null) {
            title = ringtone.getTitle(this);
        }
        // The default ringtone title is read only to decide whether tone "3" can use it.
        if (alarmTone == null || alarmTone.equals("1")
                || (alarmTone.equals("3") && (title == null || TextUtils
                        .isEmpty(title) || title.contains("Unknown")))) {
            // Path under the app's files directory, checked before falling back to R.raw.alarm.
            String filePath = getFilesDir().getAbsolutePath() + File.separator
                    + "raw_res" + File.separator + "alarm.wav";
            if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
                Log2.debug("LockPhoneService", "File Path = " + filePath);
            }
            File file = new File(filePath);
            if (file == null || !file.exists()) {
                Log2.debug("LockPhoneService", "Playing from audio id");
                alarmPlayer.play(R.raw.alarm, alarmLooping, true);
            } else {
                // Up to API 15 the File is passed directly; later versions pass a file Uri.
                int sdk = Build.VERSION.SDK_INT;
                if (sdk <= 15) {
                    alarmPlayer.play(file, alarmLooping, true);
                } else {
                    Uri ringtoneUri = Uri.fromFile(file);
                    if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
                        Log2.debug("LockPhoneService", "File Uri = "
                                + ringtoneUri);
                    }
                    alarmPlayer.play(ringtoneUri, alarmLooping, true);
                }
            }
        } else {
            // Tone "2" switches to the default alarm Uri; every other value keeps the ringtone
            // Uri.
            Uri ringtoneUri = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (alarmTone.equals("2")) {
                ringtoneUri = RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_ALARM);
            }
            alarmPlayer.play(ringtoneUri, alarmLooping, true);
        }
    }

    /**
     * Ties fingerprint listening to the lock view's window lifetime. Attaching starts listening
     * and registers a screen on/off receiver; detaching stops listening, removes the listener,
     * unregisters that receiver and cancels any pending retry. Because the detach handler removes
     * itself, unHideLockScreen calls this again to rearm it for the next attach.
     */
    private void registerFingerprintListener(final View lockView) {
        if (fingerprintChecker == null) {
            fingerprintChecker = new FingerprintChecker(getApplicationContext());
        }
        // The fingerprint row is shown only when the checker reports it available; otherwise no
        // listeners are set.
        updateFingerprintVisibility(fingerprintChecker);
        if (fingerprintChecker.isAvailable()) {
            final Runnable registerCheckerTask = new Runnable() {
                @Override
                public void run() {
                    Log2.debug("LockPhoneService", "registerCheckerTask startListen()");
                    fingerprintChecker.startListening();
                }
            };
            // Errors stop listening and retry after 5 seconds; a verification unlocks just like a
            // correct PIN.
            final FingerprintListener fingerprintListener = new FingerprintListener() {
                private void showFingerprintError(String errMsg) {
                    final TextView tv = (TextView) findLockView(R.id.tv_fingerprint);
                    if ((errMsg == null) || (errMsg.length() == 0)) {
                        errMsg = getString(R.string.ws_fingerprint_check_failed);
                    }

                    if (tv != null) {
                        tv.setTextColor(getResources().getColor(R.color.red));
                        tv.setText(errMsg);
                    }
                }

                // A successful read clears the error state so later PIN banners show the tip
                // again.
                @Override
                public void onAuthenticated() {
                    Log2.debug("LockPhoneService", "onAuthenticated()");
                    fingerprintReady = true;
                    showFingerprintTips();
                }

                @Override
                public void onFailed(AuthError result) {
                    errorBanner.setVisibility(View.GONE);
                    showFingerprintError(result.getErrorMessage());
                }

                // Runs the same path as a correct PIN, then reports the fingerprint unlock.
                @Override
                public void onVerified(Object behavior) {
                    onPinVerified(getApplicationContext());
                    reportFingerprintUnlock();
                }

                @Override
                public void onRemoved() {
                    Log2.debug("LockPhoneService", "CheckListener#onRemoved ");
                }

                // Marks fingerprint as not ready so tips stop overwriting the error text until the
                // next success.
                @Override
                public void onError(AuthError result) {
                    Log2.debug("LockPhoneService", "onError()");
                    fingerprintReady = false;
                    showFingerprintError(result.getErrorMessage());
                    fingerprintChecker.stopListening();
                    // Delayed retry; cancelled if the screen turns off or the view detaches first.
                    UiThread.postDelayed(registerCheckerTask, 5000L);
                }
            };
            fingerprintChecker.addListener(fingerprintListener);

            // Listening stops while the screen is off and resumes when it comes back on.
            final BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                        Log2.debug("LockPhoneService", "screen on startListen()");
                        fingerprintChecker.startListening();
                    }

                    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                        Log2.debug("LockPhoneService", "screen off stopListen()");
                        fingerprintChecker.stopListening();
                        UiThread.removeCallbacks(registerCheckerTask);
                    }
                }
            };
            final IntentFilter screenStateChangeFilter = new IntentFilter();
            screenStateChangeFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenStateChangeFilter.addAction(Intent.ACTION_SCREEN_ON);
            // Added before addView in addLockWindow, so the first attach triggers this callback.
            lockView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    Log2.debug("LockPhoneService", "onViewAttachedToWindow startListen()");
                    fingerprintChecker.startListening();
                    getApplicationContext().registerReceiver(screenStateReceiver,
                            screenStateChangeFilter);
                    updateFingerprintVisibility(fingerprintChecker);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    Log2.debug("LockPhoneService", "onViewDetachedFromWindow stopListen()");
                    lockView.removeOnAttachStateChangeListener(this);
                    fingerprintChecker.stopListening();
                    fingerprintChecker.removeListener(fingerprintListener);
                    getApplicationContext().unregisterReceiver(screenStateReceiver);
                    UiThread.removeCallbacks(registerCheckerTask);
                }
            });
        }
    }

    /**
     * Clears the invalid-input drawables from the PIN field and resets and hides the error view;
     * both arguments may be null.
     */
    public static void clearInputHighlight(EditText pinInput, TextView errorView) {
        if (pinInput != null) {
            pinInput.setCompoundDrawables(null, null, null, null);
        }

        if (errorView != null) {
            errorView.setTextColor(Color.WHITE);
            errorView.setVisibility(View.GONE);
        }
    }


    /**
     * Assumes the overlay exists, since findLockView returns null without it.
     */
    private void updateFingerprintVisibility(FingerprintChecker checker) {
        if ((checker != null) && checker.isAvailable()) {
            findLockView(R.id.layout_fingerprint).setVisibility(View.VISIBLE);
        } else {
            findLockView(R.id.layout_fingerprint).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the mapped PIN error in the main banner. The banner is hidden only when no message is
     * mapped and no attempts have been counted.
     */
    private void showPinCheckError(PINUtils.PIN_CHECK pinRC) {
        this.errorCode = PinMessageMapper.getPinErrorMessageId(pinRC);
        // Example: a mapped error or any counted attempt keeps the banner visible.
        errorBanner.setVisibility((-1 == errorCode && pinAttempts <= 0) ? View.GONE
                : View.VISIBLE);
        if (-1 != errorCode) {
            errorText.setText(errorCode);
            if (fingerprintReady) {
                showFingerprintTips();
            }
        }
    }

    /**
     * Banner kinds shared by the PIN and security-question paths; UNKNOWN makes both builders
     * return without a change.
     */
    private enum ErrorMessage {
        PIN_ENABLE_TIME_LEFT, WARN_NEXT_FAILED_ATTEMPT_LOCK, WARN_N_FAILED_ATTEMPT_LEFT, UNKNOWN
    }

    /**
     * Plural forms for lockout texts, separating one hour or minute from N; TimeLeftUNKNOWN means
     * no text.
     */
    private enum TimeLeft {
        PIN_ENABLE_N_HH_N_MM_LEFT, PIN_ENABLE_N_HH_ONE_MM_LEFT,
        PIN_ENABLE_ONE_HH_N_MM_LEFT, PIN_ENABLE_ONE_HH_ONE_MM_LEFT,
        PIN_ENABLE_N_HOUR_LEFT, PIN_ENABLE_ONE_HOUR_LEFT, PIN_ENABLE_N_MIN_LEFT,
        PIN_ENABLE_ONE_MIN_LEFT, TimeLeftUNKNOWN
    }

    /**
     * Builds the security-question banner as HTML. The lockout case reads the saved seconds, so
     * callers save them first; 3599 seconds give 59 minutes and the N-minute text.
     */
    private void showSecurityErrorBanner(ErrorMessage aMessage) {
        String temp = null;
        Spanned errBanner = null;
        Context appContext = getApplicationContext();

        switch (aMessage) {
            case PIN_ENABLE_TIME_LEFT: {
                // Integer division drops partial minutes, so 119 seconds show as one minute.
                temp = getAsqLockoutMessage(getPrefInt(
                        SECURITY_QUESTION_COUNTDOWN_LEFT, 0) / 60);
                break;
            }
            case WARN_NEXT_FAILED_ATTEMPT_LOCK: {
                temp = String.format(Locale.US, appContext.getResources()
                        .getString(R.string.last_wrong_answer_attempt));
                break;
            }
            case WARN_N_FAILED_ATTEMPT_LEFT: {
                temp = String.format(Locale.US, appContext.getResources()
                        .getString(R.string.wrong_answer_warning_n_attempts),
                        maxSecurityAttempts - securityAttempts);
                break;
            }
            default: {
                return;
            }
        }

        if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
            Log2.debug("LockPhoneService", "aMessage ShowErrBannerOnAnswerSecurityQuestions " + aMessage);
            Log2.debug("LockPhoneService", "temp ShowErrBannerOnAnswerSecurityQuestions " + temp);
        }

        if (temp != null) {
            errBanner = Html.fromHtml(temp);
        }

        Button securityQuestionSubmit = (Button)emergencyListView.findViewById(R.id.securityQuestionSubmit);

        // The submit button exists only while the question form is inflated, so the banner is left
        // alone for other sub-views.
        if (null == securityQuestionSubmit) {
            return;
        }

        if (errBanner != null) {
            View messageBanner = emergencyListView
                    .findViewById(R.id.msgBanner);
            messageBanner.setVisibility(View.VISIBLE);
            TextView textView = (TextView) messageBanner
                    .findViewById(R.id.pm_errorText);
            textView.setText(errBanner);
        }
    }

    /**
     * Every plain dialog goes through showDialogInLock without unlocking on confirm.
     */
    private void showDialog(Constants.DialogID dialogId) {
        showDialogInLock(dialogId, false);
    }

    /**
     * Shows a message either as a dialog in the sub-view, when DisplayUtils returns an empty
     * string, or in the lock page's own banner. PIN-related ids also highlight the PIN field, and
     * any open sub-view is dismissed.
     */
    private void showDialogMessage(Constants.DialogID dialogId, boolean quitService) {
        String strMsg = DisplayUtils.getDialogMessage(appContext, dialogId);

        // An empty message means the dialog builder must supply its own text.
        if ("".equals(strMsg)) {
            showDialog(dialogId);
        } else {

            EditText edittext = null;

            // Only these PIN ids mark the PIN field; all others pass null, so nothing is
            // highlighted.
            switch (dialogId) {
            case PIN_OLD_INCORRECT:
                edittext = null;
                break;
            case PIN_INCORRECT:
                edittext = (EditText) findLockView(R.id.EditTextPIN);
                break;
            case PIN_CHANGE_MISMATCH:
                edittext = (EditText) findLockView(R.id.EditTextPIN);
                break;
            case CHANGE_PIN_MISMATCH:
                edittext = (EditText) findLockView(R.id.EditTextPIN);
                break;
            case CHANGE_PIN_FORMAT_ERROR:
                edittext = (EditText) findLockView(R.id.EditTextPIN);
                break;
            default:
                edittext = null;
                break;
            }

            DisplayUtils.highlightInvalidInput(appContext, edittext, null);

            // Uses the main lock page banner, not the sub-view's banner.
            View messageBanner = findLockView(R.id.msgBanner);
            TextView textView = (TextView) messageBanner
                    .findViewById(R.id.pm_errorText);
            textView.setText(strMsg);
            messageBanner.setVisibility(View.VISIBLE);
            dismissSubView();
        }

    }

    /**
     * commit writes synchronously, so a restart right after still finds the value.
     */
    private void savePrefInt(String paramKey, int paramValue) {
        Context appContext = getApplicationContext();
        SharedPreferences attemptCountPref = appContext.getSharedPreferences(
                PIN_PREFS_NAME, 0);

        SharedPreferences.Editor editor = attemptCountPref.edit();

        editor.putInt(paramKey, paramValue);
        // Saved at once because lockout recovery after a restart depends on these counts.
        editor.commit();
    }

    /**
     * Long variant used only for the lockout start time.
     */
    private void savePrefLong(String paramKey, long paramValue) {
        Context appContext = getApplicationContext();
        SharedPreferences attemptCountPref = appContext.getSharedPreferences(
                PIN_PREFS_NAME, 0);

        SharedPreferences.Editor editor = attemptCountPref.edit();

        editor.putLong(paramKey, paramValue);
        editor.commit();
    }

    /**
     * With emergencyList true, opens the platform emergency dialer, hides the overlay and arranges
     * its return; otherwise calls the number directly through ITelephony. Any failure is caught
     * and only logged.
     */
    private void dialNumber(String number, boolean emergencyList) {
        if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
            Log2.debug("LockPhoneService",
                    "Number= " + number + "Is in ph Emergency List:"
                            + emergencyList);
        }

        try {
            if (telephonyService == null) {
                Log2.debug("LockPhoneService", "mItelephone is null again initializing");
                initializeTelephony();
            }
            // Emergency dialer path: launched, not called directly.
            if (emergencyList) {
                Intent callIntent = new Intent("com.android.phone.EmergencyDialer.DIAL");
                callIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                        | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                // Above API 20 the launch goes through ActivityStackDelegate; older versions start
                // it with NEW_TASK and SINGLE_TOP.
                if (Build.VERSION.SDK_INT > 20) {
                    ActivityStackDelegate delegate = new ActivityStackDelegate(
                            getApplicationContext());
                    delegate.startActivity2(callIntent, true);
                } else {
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(callIntent);
                }
                // When the monitor sees only processes, the next top-app change will hide the
                // overlay once, since the dialer shows up as a package rather than an activity.
                if (Build.VERSION.SDK_INT > 20) {
                    TopAppMonitor.TopAppState appInfo = topAppMonitor.getTopAppState();
                    if (appInfo.policy == AppMonitorPolicy.MonitorPolicy.POLICY_GET_RUNNING_PROCESSES) {
                        if (appInfo.topPackage.contains("telephony")) {
                            hideLockScreen();
                        }
                        hideOnTopAppChange = true;
                    }
                }
                hideLockScreen();
                // Without any monitor policy, polling through checkTopActivity restores the
                // overlay once the dialer leaves, first after 1200 ms.
                if (AppMonitorPolicy.MonitorPolicy.POLICY_UNAVAILABLE.equals(
                        AppMonitorPolicy.getInstance(this).getMonitorPolicy())) {
                    scheduleCheckTask(true);
                }
            } else {
                // API 18 and up uses the two-argument call with this package name; older versions
                // use the reflected one-argument method when it was found.
                int sdk = Build.VERSION.SDK_INT;
                if (sdk >= 18) {
                    telephonyService.call(getPackageName(), number);
                } else {
                    if (callMethod != null) {
                        callMethod.invoke(telephonyService, number);
                    }
                }
            }
        } catch (Throwable e) {
            // Errors are logged only at debug level, so a failed call is silent to the user.
            if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
                Log2.error("LockPhoneService", "Dial Call number " + number + " failed", e);
            }
        }
    }

    /**
     * True when the top task's package matches any emergency dialer package.
     */
    private boolean isEmergencyDialerTask(ActivityManager.RunningTaskInfo appInfo) {
        boolean ret = false;
        List<ResolveInfo> emergencyDialers = queryEmergencyDialers();
        for (ResolveInfo appInfo2 : emergencyDialers) {
            String emergencyDialerPackageName = appInfo2.activityInfo.packageName;
            if (appInfo.topActivity.getPackageName().equals(
                    emergencyDialerPackageName)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Reads from the same preference file that clearPinPrefs wipes.
     */
    private int getPrefInt(String prefkey, int defaultValue) {
        Context appContext = getApplicationContext();
        SharedPreferences attemptCountPref = appContext.getSharedPreferences(
                PIN_PREFS_NAME, 0);

        int result = attemptCountPref.getInt(prefkey, defaultValue);
        return result;
    }

    /**
     * Long reader for the lockout start time; 0 means no lockout is recorded.
     */
    private long getPrefLong(String prefkey, long defaultValue) {
        Context appContext = getApplicationContext();
        SharedPreferences attemptCountPref = appContext.getSharedPreferences(
                PIN_PREFS_NAME, 0);

        long result = attemptCountPref.getLong(prefkey, defaultValue);
        return result;
    }

    /**
     * True from API 26, or above API 24 when overlay permission is missing; every
     * WindowManagerWrapper here receives the negation of this result.
     */
    public boolean usesOverlayType() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || (Build.VERSION.SDK_INT
                > Build.VERSION_CODES.N && !canDrawOverlays());
    }

    /**
     * Hands bound clients the running service instance.
     */
    public class LocalBinder extends Binder {
        public LockPhoneService getService() {
            return LockPhoneService.this;
        }
    }

    /**
     * Null when no overlay exists, so callers that dereference directly assume a shown lock.
     */
    private View findLockView(int id) {
        return (lockView != null) ? lockView.findViewById(id) : null;
    }

    /**
     * Runs after a correct PIN or fingerprint. It resets all counters and saved state, clears a
     * pending find-device status and reports it to the server, stops a fast alarm and notifies
     * CommandWrapper. The overlay itself is not removed here.
     */
    private void onPinVerified(Context context) {
        pinUnlocked = true;
        resetLockState();

        if (errorBanner != null) {
            errorBanner.setVisibility(View.GONE);
        }
        // A status of "1" means a find-device request is open; it is set to "0" so this happens
        // once.
        String findDeviceStatus = wsStorage.getFindDeviceStatus();
        if (findDeviceStatus != null
                && findDeviceStatus.equalsIgnoreCase("1")) {
            wsStorage.setFindDeviceStatus("0");
            Log2.debug("LockPhoneService", "device is found.");
            // The share prompt appears only when ShareManager's trigger allows it, and that
            // trigger is ended afterwards.
            if (ShareManager.shouldShare(ShareManager.getShareTrigger(context,
                                    "device_found_share", 1L))) {
                ShareManager.showShare(
                        context,
                        context.getString(R.string.device_found_share_title),
                        context.getString(R.string.device_found_share_summary),
                        context.getString(R.string.share_tip,
                                ProductInfo.getString(context,
                                        "product_name")),
                        context.getString(R.string.share_content),
                        context.getString(R.string.device_found_share_sl),
                        context.getString(R.string.device_found_share_body,
                                ProductInfo.getString(context,
                                        "product_name")),
                        "Out-App-Share-Device-Found");
                ShareManager.getInstance(context).endTrigger("device_found_share");
            }
            // send the find device command response to the server
            ServerInterface si = new ServerInterface(
                    appContext, false);
            // The FD command response is built by CommandManager and sent through a new
            // ServerInterface with default settings.
            FindDeviceCommand fdCommand = (FindDeviceCommand) CommandManager
                    .getInstance(appContext).createCommand(
                            Commands.FD.toString());
            si.addCommand(fdCommand);
            si.sendWithDefaults();

        }
        // Message 101 stops the alarm and the fast-alarm command on the handler's thread.
        if (fastAlarmMode) {
            uiHandler.sendEmptyMessage(101);
        }

        // Reported last, after local state is already reset.
        CommandWrapper.onPhoneUnlocked(context);
        reportAppEvent("application_pin_verify_success",
                "PIN Verification Succeeded", "Application - PIN Verify");
    }

    /**
     * Builds the PIN banner. Lockout text uses the saved seconds; both warnings use the full
     * lockout length, so the default 3,600,000 ms gives 60 minutes, that is 1 hour and 0 minutes,
     * and the one-hour wording.
     */
    private void showErrorBanner(ErrorMessage aMessage) {
        String tempBanner = null;
        Spanned errBanner = null;

        switch (aMessage) {
            case PIN_ENABLE_TIME_LEFT: {
                // Division by 60 turns saved seconds into whole minutes.
                tempBanner = getLockTimeMessage(getPrefInt(LOCK_COUNTDOWN_LEFT,
                        0) / 60);
                break;
            }

            case WARN_NEXT_FAILED_ATTEMPT_LOCK: {
                // The warning states how long the next lockout will last, not time remaining.
                tempBanner = getLastWrongPinWarning(lockDurationMillis / 60000);
                break;
            }
            case WARN_N_FAILED_ATTEMPT_LEFT: {
                tempBanner = getWrongPinWarning(lockDurationMillis / 60000);
                break;
            }
            default: {
                return;
            }
        }

        if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
            Log2.debug("LockPhoneService", "aMessage ShowErrBanner " + aMessage);
            Log2.debug("LockPhoneService", "temp ShowErrBanner " + tempBanner);
        }

        if (tempBanner != null) {
            errBanner = Html.fromHtml(tempBanner);
        }

        // A null text, from TimeLeftUNKNOWN, leaves the banner as it was.
        if (errBanner != null) {
            errorBanner.setVisibility(View.VISIBLE);
            errorText.setText(errBanner);

            if (fingerprintReady) {
                showFingerprintTips();
            }
        }
    }

    /**
     * Shows a one-message dialog inside the sub-view whose single button both closes it and, with
     * exitOnContinue, unlocks the device; handleUnlockCommand uses that for the SIM-added notice.
     * The default title comes from storage and ids not listed keep an empty message.
     */
    private void showDialogInLock(Constants.DialogID dialogId,
            final boolean exitOnContinue) {
        if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
            Log2.debug("LockPhoneService", "Showing dialog - " + dialogId.toString());
        }

        ViewGroup listLayout = (ViewGroup) emergencyListView
                .findViewById(R.id.item_holder);
        listLayout.removeAllViews();
        LinearLayout listLayout1 = (LinearLayout) emergencyListView
                .findViewById(R.id.item_holder);
        Button cancelButton = (Button) emergencyListView
                .findViewById(R.id.cancel);
        Button continueButton = (Button) emergencyListView
                .findViewById(R.id.lock_btn_continue);

        TextView title = (TextView) emergencyListView
                .findViewById(R.id.title);

        LayoutInflater inflater1 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView listItem1 = (TextView) inflater1.inflate(
                R.layout.lock_view_emergency_list_item, null);
        // The message row is a fresh list item because the holder was just cleared.
        listLayout1.addView(listItem1);

        continueButton.setVisibility(View.GONE);

        cancelButton.setVisibility(View.VISIBLE);

        RadioGroup forgotPinOptions = (RadioGroup)emergencyListView.findViewById(R.id.radio_forgot_pin_options);
        forgotPinOptions.setVisibility(View.GONE);

        // The cancel button is reused as the confirm button for these dialogs.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSubView();
                if (exitOnContinue) {
                    unlockDevice();
                }
            }
        };

        String strMsg = "";
        // Read once as the fallback title for ids without a title of their own.
        String strTitle = wsStorage.getDefaultTitle();
        int buttonResId = R.string.ok;
        boolean needConvert = false;

        switch (dialogId) {
        case PIN_OLD_INCORRECT:
            strMsg = DisplayUtils.getDialogMessage(appContext, dialogId);
            strTitle = appContext.getResources().getString(R.string.ws_pin_format_error_title);
            break;
        case PIN_INCORRECT:
            strMsg = DisplayUtils.getDialogMessage(appContext, dialogId);
            strTitle = appContext.getResources().getString(R.string.ws_pin_incorrect_title);
            break;
        case PIN_CHANGE_MISMATCH:
            strMsg = DisplayUtils.getDialogMessage(appContext, dialogId);
            strTitle = appContext.getResources().getString(R.string.ws_pin_format_error_title);
            break;
        case CHANGE_PIN_MISMATCH:
            strMsg = DisplayUtils.getDialogMessage(appContext, dialogId);
            strTitle = appContext.getResources().getString(R.string.ws_pin_format_error_title);
            break;
        case CHANGE_PIN_FORMAT_ERROR:
            strMsg = DisplayUtils.getDialogMessage(appContext, dialogId);
            strTitle = appContext.getResources().getString(R.string.ws_pin_format_error_title);
            break;
        case ERROR_NO_INTERNET:
            strMsg = DisplayUtils.getDialogMessage(appContext, dialogId);
            strTitle = wsStorage.getDefaultTitle();
            break;

        case PIN_FORMAT_ERROR:

            strMsg = DisplayUtils.getDialogMessage(appContext, dialogId);
            strTitle = appContext.getString(R.string.ws_banner_error_message);
            break;

        case PIN_TEMP_EXPIRED:
            strMsg = DisplayUtils.getDialogMessage(appContext, dialogId);
            strTitle = appContext.getResources().getString(R.string.ws_pin_temp_expired_title);
            break;

        // Validity in minutes: a configured 900,000 ms becomes "15". Buddy names fill the first
        // placeholder and the minutes the second; the text is HTML.
        case PIN_TEMP_SENT: {
            String strTimeLimit = ""
                    + ConfigManager.getInstance(appContext)
                    .getLongConfig(ConfigManager.Configuration.TEMP_PIN_VALIDITY_PERIOD)
                    / 60000L;
            String strBuddyNames = StateManager.getInstance(appContext)
                    .getBuddyNamesText(true, false);

            strMsg = StringFormatter
                    .format(appContext.getResources().getString(
                            R.string.ws_forgot_pin_temp_sent_msg),
                            new String[] { strBuddyNames, strTimeLimit });
            strTitle = appContext.getResources().getString(
                    R.string.ws_forgot_pin_temp_sent_title);
            needConvert = true;
            buttonResId = R.string.btn_close;
        }
            break;
        case PIN_TEMP_INVALID_SIM:
            strMsg = DisplayUtils.getDialogMessage(appContext, dialogId);
            strTitle = appContext.getResources().getString(R.string.ws_pin_temp_error);
            break;
        // Email addresses of two characters or fewer are replaced by the device id in the message.
        case FORGOT_WS_PIN: {
            strTitle = appContext.getString(R.string.ws_activation_forgot_email_header_title);
            String strMsgTemplate = appContext.getString(R.string.ws_pinmanager_forgot_pin_msg);
            // Assumes getUserEmail returns a non-null string, since its length is read directly.
            String userEmail = StateManager.getInstance(appContext).getUserEmail();
            // no usable e-mail address, use the device id instead.
            strMsg = StringFormatter.format(strMsgTemplate,
                    new String[] { userEmail.length() <= 2 ? BuddyUtils.getDeviceId(appContext) : userEmail });
            buttonResId = R.string.btn_close;
        }
            break;
        case SIM_IMSI_ADDED:
            strMsg = appContext.getResources().getString(R.string.ws_sim_imsi_added_msg);
            strTitle = appContext.getResources().getString(R.string.ws_sim_imsi_added_title);
            break;
        default:
            break;
        }

        if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
            Log2.debug("LockPhoneService", "strMsg = " + strMsg);
        }
        title.setText(strTitle);
        // Only the temporary-PIN message is converted from HTML.
        if (needConvert) {
            StringFormatter.setHtmlText(listItem1, strMsg);
        } else {

            listItem1.setText(strMsg);
        }

        // The button label switches to Close for the temporary-PIN and e-mail dialogs.
        cancelButton.setText(buttonResId);
        cancelButton.setOnClickListener(clickListener);
        CompatibilityUtils.setBackgroundKeepPadding(cancelButton,
                R.drawable.bg_button_primary);
        cancelButton.setTextColor(getResources().getColor(
                R.color.emphatic_text_on_dark_btn));
    }

    /**
     * Parses "index#answer" pairs split on '#'. Pairs fill slots from the last one backwards:
     * "4#blue#7#rex" gives count 2, question2Index 4, answer2 "blue", question3Index 7, answer3
     * "rex". StringTokenizer skips empty tokens, so an empty answer shifts later pairs.
     */
    private void parseSecurityQuestions(String questions) {
        String temp;
        StringTokenizer st;
        // Answers cannot contain '#', since it is the only delimiter.
        st = new StringTokenizer(questions, "#");
        int count = 0;
        String[] que_ans = new String[6];
        // Integer division: an odd token count drops the last token from the count.
        securityQuestionCount = st.countTokens() / 2;
        while (st.hasMoreTokens()) {
            temp = st.nextToken();
            que_ans[count] = temp;
            count++;
        }

        // Counts of 0 or above 3 change nothing, leaving earlier indexes and answers in place.
        switch (securityQuestionCount) {
        case 1:
            question3Index = Integer.parseInt(que_ans[0]);
            answer3 = que_ans[1];
            break;
        case 2:
            question2Index = Integer.parseInt(que_ans[0]);
            answer2 = que_ans[1];
            question3Index = Integer.parseInt(que_ans[2]);
            answer3 = que_ans[3];
            break;
        case 3:
            question1Index = Integer.parseInt(que_ans[0]);
            answer1 = que_ans[1];
            question2Index = Integer.parseInt(que_ans[2]);
            answer2 = que_ans[3];
            question3Index = Integer.parseInt(que_ans[4]);
            answer3 = que_ans[5];
            break;
        default:
            break;
        }
    }

    /**
     * Toggles the PIN field. Disabling also clears it and disables submit; enabling leaves submit
     * off until the text watcher sees a valid PIN.
     */
    private void setPinInputEnabled(boolean enable) {
        EditText editText = (EditText) findLockView(R.id.EditTextPIN);

        editText.setFocusable(enable);
        editText.setLongClickable(enable);
        editText.setFocusableInTouchMode(enable);
        editText.setClickable(enable);

        // Clearing the field means a lockout always starts with empty input.
        if (!enable) {
            editText.setText("");
            editText.setLongClickable(false);
            ((Button) findLockView(R.id.ButtonSubmit)).setEnabled(false);
        }
    }

    /**
     * Counts one wrong PIN, may take a photo, shows a warning and starts the lockout on the last
     * allowed attempt. Returns false only when the limit is zero, and then checkPin shows the PIN
     * error banner instead. With limit 10, attempts 1 to 8 show attempts left, 9 the last warning,
     * 10 the lockout.
     */
    private boolean handleWrongPinAttempt(PINUtils.PIN_CHECK pinRC) {
        boolean retVal = true;

        // Without a limit, every wrong PIN tries a photo and nothing is counted or saved.
        if (maxPinAttempts == 0) {
            forceCaptureCamera();
            retVal = false;
        } else {
            Context appContext = getApplicationContext();
            boolean isCaptureCamera = true;
            pinAttempts++;
            StateManager stateManager = StateManager.getInstance(appContext);
            ConfigManager cfgManager = ConfigManager.getInstance(this.appContext);

            if (cfgManager.isMugshotUserControlled()) {
                isCaptureCamera = stateManager.isCaptureCamera();
            }
            // Photo thresholds work as for security answers, minus the cap at the attempt limit.
            if (WSFeatureConfig.EMugshot.isEnabled(this) && isCaptureCamera) {
                int wrongPwdAttemptAllowed = 0;
                if (cfgManager.isMugshotUserControlled()) {
                    wrongPwdAttemptAllowed = stateManager
                            .getDevicePasswordAttempts();
                } else {
                    cfgManager = ConfigManager.getInstance(this.appContext);
                    wrongPwdAttemptAllowed = cfgManager
                            .getInt(ConfigManager.Configuration.MUGSHOT_WRONG_PWD_ATTEMPT);
                }
                // Non-positive thresholds become 1, so each failure can take a photo.
                wrongPwdAttemptAllowed = wrongPwdAttemptAllowed <= 0 ? 1
                        : wrongPwdAttemptAllowed;
                if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
                    Log2.debug("LockPhoneService",
                        "wrongPwdAttemptAllowed = " + wrongPwdAttemptAllowed);
                }

                int wrongUnsafePwdAttemptAllowed = ConfigManager
                        .getInstance(this)
                        .getInt(ConfigManager.Configuration.MUGSHOT_WRONG_UNSAFE_PWD_ATTEMPT);
                wrongUnsafePwdAttemptAllowed = wrongUnsafePwdAttemptAllowed <= 0 ? 1
                        : wrongUnsafePwdAttemptAllowed;
                if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
                    Log2.debug("LockPhoneService",
                        "wrongUnsafePwdAttemptAllowed = "
                                + wrongUnsafePwdAttemptAllowed);
                }
                int wrongFindDevicePwdAttemptAllowed = ConfigManager
                        .getInstance(this)
                        .getInt(ConfigManager.Configuration.MUGSHOT_WRONG_FIND_DEVICE_PWD_ATTEMPT);
                wrongFindDevicePwdAttemptAllowed = wrongFindDevicePwdAttemptAllowed <= 0 ? 1
                        : wrongFindDevicePwdAttemptAllowed;
                if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
                    Log2.debug("LockPhoneService",
                        "wrongFindDevicePwdAttemptAllowed = "
                                + wrongFindDevicePwdAttemptAllowed);
                }

                String findDeviceStatus = wsStorage.getFindDeviceStatus();
                // Example: general threshold 3 and find-device threshold 2 while find-device is
                // active give photos at attempts 2, 3, 4 and 6.
                if ((pinAttempts % wrongPwdAttemptAllowed == 0)
                        || ((lockReason == 4) && (pinAttempts % wrongUnsafePwdAttemptAllowed == 0))
                        || ((findDeviceStatus != null) && (findDeviceStatus
                                .equalsIgnoreCase("1")) && (pinAttempts % wrongFindDevicePwdAttemptAllowed == 0))) {
                    Log2.debug("LockPhoneService", "clicking photo");
                    synchronized (lockMutex) {
                        snapshotType = 2;
                        Snapshot.getInstance().takePicture(this,
                                snapshotCallback, cameraSurface);
                    }
                }
            } else {
                Log2.debug("LockPhoneService",
                        "Mugshot feature is not enabled or user setting is off");
            }
            // Attempts left shown as maxPinAttempts - pinAttempts.
            if (pinAttempts < maxPinAttempts - 1) {
                ErrorMessage message = ErrorMessage.WARN_N_FAILED_ATTEMPT_LEFT;
                showErrorBanner(message);
            } else if (pinAttempts == maxPinAttempts - 1) {
                ErrorMessage message = ErrorMessage.WARN_NEXT_FAILED_ATTEMPT_LOCK;
                showErrorBanner(message);
            } else {
                // Both the seconds and the start time are saved so the screen-on receiver and
                // setupPinInput can rebuild the lockout.
                int maxAttempts = maxPinAttempts;
                int countDownSeconds = lockDurationMillis / 1000;
                savePrefInt(LOCK_COUNTDOWN_LEFT, countDownSeconds);

                // Stored in seconds; readers multiply by 1000 before comparing with current
                // millis.
                long time = System.currentTimeMillis() / 1000;
                savePrefLong(ACTUAL_DISABLE_TIME, time);

                ErrorMessage message = ErrorMessage.PIN_ENABLE_TIME_LEFT;
                showErrorBanner(message);
                startPinLockTimer(lockDurationMillis, maxAttempts, 60, this,
                        this);
            }
            // errorCode is kept for later display, while the warning banner is already shown.
            if (pinAttempts > 0) {
                errorCode = PinMessageMapper.getPinErrorMessageId(pinRC);
            }
            // Saved after the lockout decision so a restart sees the same count.
            savePrefInt(LOCK_ATTEMPT_COUNT, pinAttempts);
        }

        return retVal;
    }

    /**
     * Shows one kind of sub-view over the lock page, inflating the shared view on first use and
     * centring its container before filling it.
     */
    private void showLockSubView(int intValue) {
        // Inflated only once and added to the floating holder, so every sub-view reuses the same
        // views.
        if (emergencyListView == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            emergencyListView = inflater.inflate(R.layout.lock_view_emergency_list,
                    null);
            ((ViewGroup) floatingViewHolder).addView(emergencyListView);
        }
        floatingViewHolder.setVisibility(View.VISIBLE);
        LinearLayout listLayout = (LinearLayout) emergencyListView
                .findViewById(R.id.item_holder);
        // Centre is the default; showSecurityQuestions later moves it to the top.
        RelativeLayout layout = (RelativeLayout) listLayout.getParent();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout
                .getLayoutParams();
        params.gravity = Gravity.CENTER;
        layout.setLayoutParams(params);
        // The value is one of the *_ID constants; unknown values show an empty container.
        switch (intValue) {
        case 1:
            setupForgotPinOptions();
            break;
        case 2:
            sendForgotPinEmail();
            break;
        // Cases 3 and 4 only log and leave the holder visible but empty.
        case 3:
            Log2.debug("LockPhoneService",
                    "Unfortunate to have you here.....remove the call DIALOG_ID_NETWORK_UNAVAILABLE showDialog()");

            break;
        case 4:
            Log2.debug("LockPhoneService",
                "Unfortunate to have you here.....remove the call DIALOG_ID_SIM_NOT_READY showDialog()");
            break;
        case 5:
            showEmergencyList();
            break;
        case 6:
            showDialogInLock(Constants.DialogID.SIM_IMSI_ADDED, true);
            break;
        case 7:
            showSecurityQuestions();
            break;
        default:
            break;
        }
        // Redraw requested from any thread after changing content.
        floatingViewHolder.postInvalidate();
    }

    /**
     * Checks SEND_SMS first; without it only a short toast is shown.
     */
    private void sendTempPinOrToast(Context context) {
        if (!PermissionUtil.
                hasAllRuntimePermissions(context,
                        new String[] { "android.permission.SEND_SMS" })) {
            Log2.warn("LockPhoneService", "no permission toast");
            ToastFactory.createWithResId(context,
                    R.string.ws_no_permissions_tips,
                    0).show();
        } else {
            sendTempPinSms();
        }

    }

    /**
     * Enables or disables the answer fields and submit button; each lookup is null-checked before
     * enabling, but clearing text on disable assumes all three fields exist.
     */
    private void setAnswerFieldsEnabled(boolean enabled) {
        EditText answer1 = (EditText) emergencyListView
                .findViewById(R.id.answer1);
        if (null != answer1) {
            answer1.setEnabled(enabled);
        }
        EditText answer2 = (EditText) emergencyListView
                .findViewById(R.id.answer2);
        if (null != answer2) {
            answer2.setEnabled(enabled);
        }
        EditText answer3 = (EditText) emergencyListView
                .findViewById(R.id.answer3);
        if (null != answer3) {
            answer3.setEnabled(enabled);
        }
        Button securityQuestionSubmit = (Button) emergencyListView
                .findViewById(R.id.securityQuestionSubmit);
        if (null != securityQuestionSubmit) {
            securityQuestionSubmit.setEnabled(enabled);
        }
        // Clearing keeps old input from being resubmitted after a lockout.
        if (!enabled) {
            answer1.setText("");
            answer2.setText("");
            answer3.setText("");
        }
    }

    /**
     * Turns remaining minutes into lockout text: 125 minutes give 2 hours 5 minutes and the
     * N-hours-N-minutes text, 45 minutes give the N-minutes text. A null result means no banner.
     */
    private String getLockTimeMessage(int minutesLeft) {
        String retVal = null;
        int hoursLeft = minutesLeft / 60;
        int minsLeft = 0;
        // Below 60 the minutes already equal minutes % 60, so both branches agree.
        if (0 != hoursLeft) {
            minsLeft = minutesLeft % 60;
        } else {
            minsLeft = minutesLeft;
        }

        Context appContext = getApplicationContext();

        // Hours and minutes choose the singular or plural text for each part.
        TimeLeft timeLeftState = toTimeLeft(hoursLeft, minsLeft);

        switch (timeLeftState) {
            case PIN_ENABLE_N_HH_N_MM_LEFT: {
                retVal = String.format(Locale.US, appContext.getResources()
                        .getString(R.string.ws_device_locked_out_n_hr_n_min_left), hoursLeft,
                        minsLeft);
                break;
            }
            case PIN_ENABLE_N_HH_ONE_MM_LEFT: {
                retVal = String.format(Locale.US, appContext.getResources()
                        .getString(R.string.ws_device_locked_out_n_hr_one_min_left), hoursLeft);
                break;
            }
            case PIN_ENABLE_ONE_HH_N_MM_LEFT: {
                retVal = String.format(Locale.US, appContext.getResources()
                        .getString(R.string.ws_device_locked_out_one_hr_n_min_left), minsLeft);
                break;
            }
            case PIN_ENABLE_ONE_HH_ONE_MM_LEFT: {
                retVal = appContext.getResources().getString(
                        R.string.ws_device_locked_out_one_hr_one_min_left);
                break;
            }
            case PIN_ENABLE_N_HOUR_LEFT: {
                retVal = String.format(Locale.US, appContext.getResources()
                        .getString(R.string.ws_device_locked_out_n_hr_left), hoursLeft);
                break;
            }
            case PIN_ENABLE_ONE_HOUR_LEFT: {
                retVal = appContext.getResources().getString(
                        R.string.ws_device_locked_out_one_hr_left);
                break;
            }
            case PIN_ENABLE_N_MIN_LEFT: {
                retVal = String.format(Locale.US, appContext.getResources()
                        .getString(R.string.ws_device_locked_out_n_min_left), minsLeft);
                break;
            }
            case PIN_ENABLE_ONE_MIN_LEFT: {
                retVal = appContext.getResources().getString(
                        R.string.ws_device_locked_out_one_min_left);
                break;
            }
            default: {
                retVal = null;
                break;
            }
        }
        return retVal;
    }

    /**
     * Warning for the last PIN attempt, worded with the full lockout length passed in minutes.
     */
    private String getLastWrongPinWarning(int minutes) {
        // Example: 90 minutes give 1 hour and 30 minutes.
        int hoursLeft = minutes / 60;
        int minsLeft = minutes % 60;
        Context appContext = getApplicationContext();
        String retVal;
        switch (toTimeLeft(hoursLeft, minsLeft)) {
            case PIN_ENABLE_N_HH_N_MM_LEFT:
                retVal = String.format(Locale.US, appContext.getResources()
                        .getString(R.string.last_wrong_pin_warning_n_hr_n_min_left), hoursLeft,
                        minsLeft);
                break;
            case PIN_ENABLE_N_HH_ONE_MM_LEFT:
                retVal = String.format(Locale.US, appContext.getResources()
                        .getString(R.string.last_wrong_pin_warning_n_hr_one_min_left), hoursLeft);
                break;
            case PIN_ENABLE_ONE_HH_N_MM_LEFT:
                retVal = String.format(Locale.US, appContext.getResources()
                        .getString(R.string.last_wrong_pin_warning_one_hr_n_min_left), minsLeft);
                break;
            case PIN_ENABLE_ONE_HH_ONE_MM_LEFT:
                retVal = appContext.getResources().getString(
                        R.string.last_wrong_pin_warning_one_hr_one_min_left);
                break;
            case PIN_ENABLE_N_HOUR_LEFT:
                retVal = String.format(Locale.US, appContext.getResources()
                        .getString(R.string.last_wrong_pin_warning_n_hr_left), hoursLeft);
                break;
            case PIN_ENABLE_ONE_HOUR_LEFT:
                retVal = appContext.getResources().getString(
                        R.string.last_wrong_pin_warning_one_hr_left);
                break;
            case PIN_ENABLE_N_MIN_LEFT:
                retVal = String.format(Locale.US, appContext.getResources()
                        .getString(R.string.last_wrong_pin_warning_n_min_left), minsLeft);
                break;
            case PIN_ENABLE_ONE_MIN_LEFT:
                retVal = appContext.getResources().getString(
                        R.string.last_wrong_pin_warning_one_min_left);
                break;
            default:
                retVal = null;
                break;
        }
        return retVal;
    }

    /**
     * Warning with attempts left and the lockout length; limit 10 after 3 failures reports 7.
     */
    private String getWrongPinWarning(int minutes) {
        int hoursLeft = minutes / 60;
        int minsLeft = minutes % 60;
        Context appContext = getApplicationContext();
        // Computed from the live fields, so it reflects the failure just counted.
        int attemptsLeft = maxPinAttempts - pinAttempts;
        String retVal;
        switch (toTimeLeft(hoursLeft, minsLeft)) {
            case PIN_ENABLE_N_HH_N_MM_LEFT:
                retVal = String.format(Locale.US, appContext.getResources()
                        .getString(R.string.wrong_pin_warning_n_hr_n_min_left), attemptsLeft,
                        hoursLeft, minsLeft);
                break;
            case PIN_ENABLE_N_HH_ONE_MM_LEFT:
                retVal = String.format(Locale.US, appContext.getResources()
                        .getString(R.string.wrong_pin_warning_n_hr_one_min_left), attemptsLeft,
                        hoursLeft);
                break;
            case PIN_ENABLE_ONE_HH_N_MM_LEFT:
                retVal = String.format(Locale.US, appContext.getResources()
                        .getString(R.string.wrong_pin_warning_one_hr_n_min_left), attemptsLeft,
                        minsLeft);
                break;
            case PIN_ENABLE_ONE_HH_ONE_MM_LEFT:
                retVal = String.format(Locale.US, appContext.getResources()
                        .getString(R.string.wrong_pin_warning_one_hr_one_min_left), attemptsLeft);
                break;
            case PIN_ENABLE_N_HOUR_LEFT:
                retVal = String.format(Locale.US, appContext.getResources()
                        .getString(R.string.wrong_pin_warning_n_hr_left), attemptsLeft, hoursLeft);
                break;
            case PIN_ENABLE_ONE_HOUR_LEFT:
                retVal = String.format(Locale.US, appContext.getResources()
                        .getString(R.string.wrong_pin_warning_one_hr_left), attemptsLeft);
                break;
            case PIN_ENABLE_N_MIN_LEFT:
                retVal = String.format(Locale.US, appContext.getResources()
                        .getString(R.string.wrong_pin_warning_n_min_left), attemptsLeft, minsLeft);
                break;
            case PIN_ENABLE_ONE_MIN_LEFT:
                retVal = String.format(Locale.US, appContext.getResources()
                        .getString(R.string.wrong_pin_warning_one_min_left), attemptsLeft);
                break;
            default:
                retVal = null;
                break;
        }
        return retVal;
    }

    /**
     * Lockout text for security questions, built from the minutes passed in.
     */
    private String getAsqLockoutMessage(int minutes) {
        int hoursLeft = minutes / 60;
        int minsLeft = minutes % 60;
        Context appContext = getApplicationContext();
        String retVal;
        switch (toTimeLeft(hoursLeft, minsLeft)) {
            case PIN_ENABLE_N_HH_N_MM_LEFT:
                retVal = String.format(Locale.US, appContext.getResources()
                        .getString(R.string.ws_asq_locked_out_n_hr_n_min_left), hoursLeft,
                        minsLeft);
                break;
            case PIN_ENABLE_N_HH_ONE_MM_LEFT:
                retVal = String.format(Locale.US, appContext.getResources()
                        .getString(R.string.ws_asq_locked_out_n_hr_one_min_left), hoursLeft);
                break;
            case PIN_ENABLE_ONE_HH_N_MM_LEFT:
                retVal = String.format(Locale.US, appContext.getResources()
                        .getString(R.string.ws_asq_locked_out_one_hr_n_min_left), minsLeft);
                break;
            case PIN_ENABLE_ONE_HH_ONE_MM_LEFT:
                retVal = appContext.getResources().getString(
                        R.string.ws_asq_locked_out_one_hr_one_min_left);
                break;
            case PIN_ENABLE_N_HOUR_LEFT:
                retVal = String.format(Locale.US, appContext.getResources()
                        .getString(R.string.ws_asq_locked_out_n_hr_left), hoursLeft);
                break;
            case PIN_ENABLE_ONE_HOUR_LEFT:
                retVal = appContext.getResources().getString(
                        R.string.ws_asq_locked_out_one_hr_left);
                break;
            case PIN_ENABLE_N_MIN_LEFT:
                retVal = String.format(Locale.US, appContext.getResources()
                        .getString(R.string.ws_asq_locked_out_n_min_left), minsLeft);
                break;
            case PIN_ENABLE_ONE_MIN_LEFT:
                retVal = appContext.getResources().getString(
                        R.string.ws_asq_locked_out_one_min_left);
                break;
            default:
                retVal = null;
                break;
        }
        return retVal;
    }

    /**
     * Index 0 returns the dial label text, which dialNumber passes along but does not use on the
     * dialer path.
     */
    private String getEmergencyNumberAt(int index) {
        return emergencyNumbers.get(index).toString();
    }

    /**
     * Sends a "find_device_lock" event with trigger and alarm label; skipped when the report
     * manager is unavailable or the trigger is null.
     */
    private void reportLockEvent(Context context) {
        final ReportManager reportManager = new ReportManagerDelegate(
            getApplicationContext());
        String lockTrigger = getLockTriggerName();
        boolean alarmOn = alarmEnabled;
        boolean isInteractive = true;
        boolean isUserInitiated = true;
        boolean isDesired = true;
        String action = null;
        String category = null;
        String feature = null;
        String eventname = null;
        String screenname = null;

        category = "Find Device";
        action = "Lock Device";
        eventname = "find_device_lock";
        screenname = "Find Device - Main Screen";
        feature = "Security";

        // A null trigger, from an unlisted lockReason, suppresses the report entirely.
        if (reportManager.isAvailable() && lockTrigger != null) {
            final Report report = ReportBuilder.create("event");
            report.putField("event", eventname);
            report.putField("category", category);
            report.putField("action", action);
            report.putField("feature", feature);
            report.putField("screen", screenname);
            report.putField("trigger", lockTrigger);
            report.putField("label", (alarmOn ? "Alarm On" : "Alarm Off"));
            report.putField("interactive", isInteractive + "");
            report.putField("userInitiated", isUserInitiated + "");
            report.putField("desired", isDesired + "");
            reportManager.report(report);
            Log2.debug("REPORT", "reportEventLockDevice");
        }
    }

    /**
     * Keeps the lock page in step with calls. Idle restores the overlay and buttons and restarts
     * an enabled alarm; ringing pauses the alarm and either hides the overlay or shows the action
     * button; off-hook shows hang-up and pauses the alarm.
     */
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                // A call ending brings the overlay back even if it was hidden for the dialer.
                case TelephonyManager.CALL_STATE_IDLE: {
                    if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
                        Log2.debug("LockPhoneService", "CALL_STATE_IDLE: incomingNumber: " + incomingNumber);
                    }
                    // unHideLockScreen returns early unless the overlay exists and is detached.
                    unHideLockScreen();
                    View hangupButton = findLockView(R.id.ws_hangup_emergency_call);
                    if (hangupButton != null) {
                        hangupButton.setVisibility(View.INVISIBLE);
                    }
                    View emergencyButton = findLockView(R.id.ws_emergency_call);
                    if (emergencyButton != null) {
                        emergencyButton.setVisibility(View.VISIBLE);
                        emergencyButton.setEnabled(true);
                    }
                    View actionButton = findLockView(R.id.action_button);
                    if (actionButton != null) {
                        actionButton.setVisibility(View.GONE);
                    }
                    // Both flags are cleared because no call is active.
                    callRinging = false;
                    callOffhook = false;
                    Log2.debug("LockPhoneService", "if alarm was paused due to call try playing it again");
                    // The alarm restarts from playAlarm rather than resuming where it stopped.
                    if (alarmEnabled) {
                        playAlarm(LockPhoneService.this);
                    }
                    break;
                }
                // Up to API 20 the overlay is hidden so the incoming-call screen can be used;
                // later versions show an action button that hides it briefly.
                case TelephonyManager.CALL_STATE_RINGING: {
                    if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
                        Log2.debug("LockPhoneService", "CALL_STATE_Ringing: incomingNumber: " + incomingNumber);
                    }
                    callRinging = true;
                    // Emergency calling is disabled during ringing on newer versions.
                    if (Build.VERSION.SDK_INT <= 20) {
                        hideLockScreen();
                    } else {
                        View actionButton = findLockView(R.id.action_button);
                        if (actionButton != null) {
                            actionButton.setVisibility(View.VISIBLE);
                        }
                        View emergencyButton = findLockView(R.id.ws_emergency_call);
                        if (emergencyButton != null) {
                            emergencyButton.setEnabled(false);
                        }
                    }
                    // stop(false, ...) pauses while the call lasts; the idle case starts it again.
                    if (alarmPlayer != null) {
                        alarmPlayer.stop(false, alarmLooping);
                    }
                    break;
                }
                // Hang-up replaces the emergency button while the call is active.
                case TelephonyManager.CALL_STATE_OFFHOOK: {
                    if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
                        Log2.debug("LockPhoneService",
                                "CALL_STATE_OFFHOOK: incomingNumber: " + incomingNumber + "Is Incoming? : "
                                + callRinging);
                    }
                    View hangupButton = findLockView(R.id.ws_hangup_emergency_call);
                    if (hangupButton != null) {
                        hangupButton.setVisibility(View.VISIBLE);
                    }
                    View emergencyButton = findLockView(R.id.ws_emergency_call);
                    if (emergencyButton != null) {
                        emergencyButton.setVisibility(View.INVISIBLE);
                        emergencyButton.setEnabled(true);
                    }
                    View actionButton = findLockView(R.id.action_button);
                    if (actionButton != null) {
                        actionButton.setVisibility(View.GONE);
                    }
                    callRinging = false;
                    // Read by showLockScreen to pick the button layout when the overlay is rebuilt
                    // mid-call.
                    callOffhook = true;
                    Log2.debug("LockPhoneService", "if alarm is ringing try stopping it");
                    Log2.debug("LockPhoneService", "got lockphone instance");
                    if (alarmPlayer != null) {
                        alarmPlayer.stop(false, alarmLooping);
                    }
                    break;
                }
                default:
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    /**
     * Decides on every top-app change whether the overlay should return. It always returns true.
     */
    private TopAppMonitor.TopAppListener topAppListener =
            new TopAppMonitor.TopAppListener() {
                @Override
                public boolean onTopAppChanged(TopAppMonitor.TopAppState appInfo) {
                    boolean ret = true;
                    // A one-shot hide requested by dialNumber takes priority over all other rules.
                    if (hideOnTopAppChange) {
                        hideLockScreen();
                        hideOnTopAppChange = false;
                        return ret;
                    }
                    if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
                        Log2.debug("LockPhoneService",
                            "onTopAppChanged: " + appInfo.topPackage + ". "
                                + appInfo.policy);
                        Log2.debug("LockPhoneService",
                            "appInfo.task: " + appInfo.topTask);
                        if (appInfo.topTask != null) {
                            Log2.debug("LockPhoneService",
                                "appInfo.task.topActivity = "
                                        + appInfo.topTask.topActivity);
                        }
                    }
                    // With only process information, any foreground package other than this app
                    // and a telephony package brings the overlay back through message 100.
                    if ((appInfo.policy == AppMonitorPolicy.MonitorPolicy.POLICY_GET_RUNNING_PROCESSES)
                            && (!getApplicationContext().getPackageName().equals(
                                    appInfo.topPackage))
                            && (!appInfo.topPackage.contains("telephony"))) {
                        Message message = uiHandler.obtainMessage();
                        message.what = 100;
                        uiHandler.sendMessage(message);
                    } else {
                        String topActivityName = "";
                        if ((appInfo.topTask != null)
                                && (appInfo.topTask.topActivity != null)) {
                            topActivityName = appInfo.topTask.topActivity
                                    .getClassName();
                        }
                        if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
                            Log2.debug("LockPhoneService", "top activity " + topActivityName);
                        }
                        // Exact class names from allowedActivities, the dialer substring, or the
                        // change-PIN activity during a change keep the overlay hidden.
                        if (isEmergencyActivity(topActivityName)) {
                            if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
                                Log2.debug("LockPhoneService",
                                    "Show activity " + appInfo.topTask.topActivity);
                            }
                            hideLockScreen();
                        } else if (topActivityName != null && (topActivityName
                                        .contains(EMERGENCY_ACTIVITY) || (changePinInProgress && topActivityName
                                        .contains(CHANGE_PIN_ACTIVITY)))) {
                            if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
                                Log2.debug("LockPhoneService",
                                        "Show activity "
                                                + appInfo.topTask.topActivity);
                            }
                            hideLockScreen();
                        } else if (Build.VERSION.SDK_INT > 20 || !callRinging) {
                            // Otherwise the overlay returns, except on API 20 and below while
                            // ringing, when the call screen must stay visible.
                            Message message = uiHandler.obtainMessage();
                            message.what = 100;
                            uiHandler.sendMessage(message);
                        }
                    }
                    return ret;
                }
            };

    /**
     * Built with the no-argument constructor, so it runs messages on the looper of the thread that
     * created the service. Message 100 unhides the overlay; 101 stops the alarm.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Message codes are local to this class and sent from the listeners and timers above.
            switch (msg.what) {
                case 100:
                    Log2.debug(
                            "LockPhoneService",
                            "Received message to unhide screen");
                    unHideLockScreen();
                    break;

                // Sent after ALARM_INTERVAL seconds or on PIN success; the fast-alarm flag is
                // cleared so the command stop runs once.
                case 101:
                    if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
                        Log2.debug("LockPhoneService", "Stop Alarm");
                    }

                    if (alarmPlayer != null) {
                        alarmPlayer.stop(true, alarmLooping);
                    }
                    if (fastAlarmMode) {
                        CommandWrapper
                        .stopAlarm(getApplicationContext());
                        fastAlarmMode = false;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Rebuilds a PIN lockout on screen on when no timer exists, resumes the question timer, and
     * hides the overlay if an allowed activity is on top. Screen off pauses only the question
     * timer.
     */
    private BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                Log2.debug("LockPhoneService", "Screen is turned on");
                // A timer can be absent while a lockout start time is still saved, so elapsed time
                // is worked out from that time.
                if (pinLockTimer == null) {
                    final long actual_time = getPrefLong(ACTUAL_DISABLE_TIME, 0L) * 1000L;
                    if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
                        Log2.debug("LockPhoneService", "Timer thread is null or destroyed when screen is turned on");
                    }

                    // A saved start of 0 means no lockout.
                    if (actual_time > 0) {
                        long current_time = System.currentTimeMillis();
                        // Expired lockout: input is enabled again and the saved time cleared.
                        if ((actual_time + lockDurationMillis) < current_time) {
                            setPinInputEnabled(true);
                            ErrorMessage message = ErrorMessage.WARN_NEXT_FAILED_ATTEMPT_LOCK;
                            showErrorBanner(message);
                            savePrefInt(LOCK_COUNTDOWN_LEFT, 0);
                            savePrefLong(ACTUAL_DISABLE_TIME, 0L);
                        } else {
                            // Example: start 1,000,000 ms, length 3,600,000, now 2,000,000 leave
                            // 2,600,000 ms, saved as 2600 seconds, and the timer restarts with
                            // that.
                            long pendingTime = actual_time + lockDurationMillis - current_time;
                            int countDownSec = (int) (pendingTime / 1000);
                            savePrefInt(LOCK_COUNTDOWN_LEFT, countDownSec);
                            ErrorMessage message = ErrorMessage.PIN_ENABLE_TIME_LEFT;
                            showErrorBanner(message);
                            startPinLockTimer(pendingTime, maxPinAttempts, 60,
                                    LockPhoneService.this, LockPhoneService.this);
                        }

                    }

                }
                // Resumed only if a question lockout was running.
                if (securityQuestionTimer != null) {
                    securityQuestionTimer.resume();
                }

                // Assumes topAppMonitor was already fetched by startTopAppMonitor.
                TopAppMonitor.TopAppState appInfo = topAppMonitor.getTopAppState();
                if ((appInfo.topTask != null)
                        && (appInfo.topTask.topActivity != null)) {
                    String topActivityName = appInfo.topTask.topActivity.getClassName();
                    if (isEmergencyActivity(topActivityName)) {
                        hideLockScreen();
                    }
                }

            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                if (pinLockTimer != null) {
                }
                // Paired with resume on screen on.
                if (securityQuestionTimer != null) {
                    securityQuestionTimer.pause();
                }
                Log2.debug("LockPhoneService", "Screen is turned off");
            }
        }
    };

    /**
     * Exact match against the allowed class names; empty or null names never match.
     */
    public boolean isEmergencyActivity(String activity) {
        boolean ret = false;
        if (!TextUtils.isEmpty(activity)) {
            synchronized (allowedActivities) {
                ret = allowedActivities.contains(activity);
            }
        }
        return ret;
    }

    /**
     * Handles the change-PIN activity result: code 3 marks the device unlocked and notifies
     * CommandWrapper. Any matching broadcast unregisters the receiver and ends
     * changePinInProgress.
     */
    private BroadcastReceiver changePinResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
                Log2.debug("LockPhoneService", "Coming in mChangePinResultReceiver-----"
                        + intent.getAction());
                Log2.debug("LockPhoneService", "Coming in mChangePinResultReceiver check with-----"
                        + QuaveVexIntents.CHANGE_PIN_FROM_TEMP_PIN
                                .getIntent(appContext).getAction());
            }
            if (intent
                    .getAction()
                    .equals(QuaveVexIntents.CHANGE_PIN_FROM_TEMP_PIN
                            .getIntent(appContext).getAction())) {
                // A result without the extra counts as 4, which is treated as no success.
                int resultCode = intent.getIntExtra(
                        "rc_result",
                        4);
                // Only code 3 unlocks; other codes leave the overlay state as it is.
                if (resultCode == 3) {
                    Log2.debug("LockPhoneService", "Change Pin successfully");
                    pinUnlocked = true;
                    if (errorBanner != null) {
                        errorBanner.setVisibility(View.GONE);
                    }
                    CommandWrapper.onPhoneUnlocked(appContext);
                }
                // Unregistered here because it is registered again for each change-PIN launch.
                unregisterReceiver(changePinResultReceiver);
                changePinInProgress = false;
            }
        }
    };

    /**
     * From API 33 the receiver is registered as not exported so only this app can send to it.
     */
    private void registerChangePinResultReceiver(IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(changePinResultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(changePinResultReceiver, filter);
        }
    }

    /**
     * Calls Settings.canDrawOverlays through reflection; any failure, including older platforms
     * without the method, returns false.
     */
    boolean canDrawOverlays() {
        boolean res;
        try {
            res = (Boolean) Settings.class.getMethod("canDrawOverlays", Context.class)
                    .invoke(null, getApplicationContext());
        } catch (Exception e) {
            Log2.debug("canDrawOverlays", "exception:", e);
            res = false;
        }
        return res;
    }

    /**
     * The timer reports its echoed count; only a PIN timer started with maxPinAttempts ends the
     * lockout. Work is posted through uiHandler so view changes happen on its thread.
     */
    @Override
    public void onCountdownComplete(int lockTimeoutCount) {
        // The null timer makes isPinLockActive false before input is enabled.
        if (lockTimeoutCount == maxPinAttempts) {
            postToHandler(new Runnable() {

                @Override
                public void run() {
                    pinLockTimer = null;
                    setPinInputEnabled(true);
                    ErrorMessage message = ErrorMessage.WARN_NEXT_FAILED_ATTEMPT_LOCK;
                    showErrorBanner(message);
                    savePrefInt(LOCK_COUNTDOWN_LEFT, 0);
                    savePrefLong(ACTUAL_DISABLE_TIME, 0L);
                }
            });
        }
    }

    /**
     * Saves remaining seconds so a restart can resume, then refreshes the banner.
     */
    @Override
    public void onCountdownTick(final int secondsLeft) {
        postToHandler(new Runnable() {
            @Override
            public void run() {
                savePrefInt(LOCK_COUNTDOWN_LEFT, secondsLeft);
                // The banner updates unless the lockout is active and fingerprint is in error, so
                // a fingerprint error stays visible.
                if (!isPinLockedOut() || fingerprintReady) {
                    showErrorBanner(ErrorMessage.PIN_ENABLE_TIME_LEFT);
                }
                if (fingerprintReady) {
                    showFingerprintTips();
                }
            }
        });
    }

    /**
     * Fills the lock page from the current lock state and wires its buttons; requires lockView to
     * exist. It shows the reason text for reasons 1, 6, 7 and 9, starts the alarm when enabled,
     * sets up the call panel, creates the camera surface once and prepares PIN input.
     */
    public void showLockScreen() {
        Context appContext = getApplicationContext();
        ConfigManager configManager = ConfigManager.getInstance(getApplicationContext());
        // Branding is applied only when language and branding are not forced by configuration.
        if (!configManager
                .getBooleanConfig(ConfigManager.Configuration.FORCE_LANG_AND_BRANDING)) {
            ((ImageView) findLockView(R.id.imgBanner))
                    .setImageDrawable(BrandingManager
                            .getBrandingDrawable(appContext, 2));
        }
        TextView message = (TextView) findLockView(R.id.no_network_msg);
        String noNetworkMessage = "";
        String productShortName = getResources().getString(
                R.string.app_short_name);

        boolean showMsg = true;
        // Reasons without a case hide the extra message line.
        switch (lockReason) {
        case 1:
            noNetworkMessage = StringFormatter.format(
                    getString(R.string.ws_no_network_msg),
                    new String[] { StringFormatter.format(
                            getString(R.string.ws_support_contact_msg),
                            new String[] { getString(R.string.service_url) }) });
            showMsg = false;
            break;
        case 9:
            noNetworkMessage = getString(R.string.disconnect_lock_message);
            showMsg = false;
            break;
        case 6:
            noNetworkMessage = StringFormatter.format(
                    getString(R.string.ws_uninstall_listener_removed_lock_message),
                    new String[] { productShortName });
            showMsg = false;
            break;
        case 7:
            noNetworkMessage = StringFormatter.format(
                    getString(R.string.ws_device_admin_removed_lock_message),
                    new String[] { productShortName });
            showMsg = false;
            break;
        default:
            showMsg = true;
            break;
        }

        message.setText(noNetworkMessage);
        message.setVisibility(showMsg ? View.GONE : View.VISIBLE);
        ((TextView) findLockView(R.id.lock_msg)).setText(lockMessage);
        // The first alarm time is stored once; later shows keep the original time.
        if (alarmEnabled) {
            if (wsStorage.getLockTime() <= 0L) {
                wsStorage.setLockTime(System.currentTimeMillis());
            }
            playAlarm(this);
            // When lock and alarm time are restricted, or in fast-alarm mode, the alarm stops
            // after ALARM_INTERVAL seconds; any earlier scheduled stop is replaced.
            if (configManager
                    .getBooleanConfig(ConfigManager.Configuration.RESTRICT_TIME_OF_LOCK_AND_ALARM)
                    || fastAlarmMode) {
                int alarmDuration = configManager.getInt(ConfigManager.Configuration.ALARM_INTERVAL);
                uiHandler.removeMessages(101);
                uiHandler.sendEmptyMessageDelayed(101, alarmDuration * 1000);
            }
        }

        Button hangupEmergencyButton = (Button) findLockView(R.id.ws_hangup_emergency_call);
        hangupEmergencyButton.setOnClickListener(clickListener);
        Button emergencyButton = (Button) findLockView(R.id.ws_emergency_call);
        emergencyButton.setOnClickListener(clickListener);
        View callPanel = findLockView(R.id.ws_call_panel);
        findLockView(R.id.action_button).setOnClickListener(clickListener);
        // Devices without telephony hide the whole call panel.
        if (!CommonPhoneUtils.hasTelephony(getApplicationContext())) {
            callPanel.setVisibility(View.GONE);
        } else {
            callPanel.setVisibility(View.VISIBLE);
            if (!isCallOffhook()) {
                hangupEmergencyButton.setVisibility(View.INVISIBLE);
            } else {
                emergencyButton.setVisibility(View.INVISIBLE);
                hangupEmergencyButton.setVisibility(View.VISIBLE);
            }

        }
        // Assigned here, so sub-views cannot be shown before showLockScreen has run.
        floatingViewHolder = findLockView(R.id.floatingViewHolder);
        // A surface is created only when none exists or its camera is gone; it is 1x1 pixel so it
        // stays out of sight.
        if (cameraSurface == null || cameraSurface.getCamera() == null) {
            cameraSurface = Snapshot.getInstance()
                    .createCameraSurface(this,
                            Snapshot.CameraFacing.FRONT);
            ((ViewGroup)(lockView)).addView(cameraSurface,
                    new LinearLayout.LayoutParams(1, 1));
        }
        // A new callback each show; earlier timers keep the callback they were given.
        securityTimerListener = new SecurityTimerCallback();
        setupPinInput();
    }

    /**
     * Clears every PIN and security lockout and all saved state in lk_pin_pref; the overlay stays
     * as it is.
     */
    public void resetLockState() {
        pinAttempts = 0;

        if (pinLockTimer != null) {
            pinLockTimer.cancel();
            pinLockTimer = null;
        }

        if (errorBanner != null) {
            errorBanner.setVisibility(View.GONE);
        }

        errorCode = -1;
        resetSecurityState();
        clearPinPrefs();
    }

    /**
     * Clears only the question lockout and its saved counters.
     */
    public void resetSecurityState() {
        securityAttempts = 0;

        if (securityQuestionTimer != null) {
            securityQuestionTimer.cancel();
            securityQuestionTimer = null;
        }

        if (emergencyListView != null) {
            View messageBanner = emergencyListView.findViewById(R.id.msgBanner);
            if (messageBanner != null) {
                messageBanner.setVisibility(View.GONE);
            }
        }
        resetAttemptCounters();
    }

    /**
     * Listener for the question lockout, kept apart from the service's own PIN listener.
     */
    class SecurityTimerCallback implements CountdownTicker.CountdownListener,
            CountdownTicker.CountdownCompletionListener {

        @Override
        public void onCountdownComplete(int lockTimeoutCount) {
            // Only a timer started with the current limit clears the lockout and re-enables the
            // fields.
            if (lockTimeoutCount == maxSecurityAttempts) {
                postToHandler(new Runnable() {

                    @Override
                    public void run() {
                        securityQuestionTimer = null;
                        resetSecurityState();
                        setAnswerFieldsEnabled(true);
                    }
                });
            }
        }

        @Override
        public void onCountdownTick(final int secondsLeft) {
            postToHandler(new Runnable() {
                @Override
                public void run() {
                    savePrefInt(SECURITY_QUESTION_COUNTDOWN_LEFT, secondsLeft);
                    ErrorMessage message = ErrorMessage.PIN_ENABLE_TIME_LEFT;
                    showSecurityErrorBanner(message);
                }
            });
        }
    }

    /**
     * Zeroes the saved question counters without clearing the PIN keys.
     */
    private void resetAttemptCounters() {
        savePrefInt(RESET_PIN_ATTEMPT, 0);
        savePrefInt(SECURITY_QUESTION_COUNTDOWN_LEFT, 0);
    }

    /**
     * Restores PIN attempts and lockout from preferences, then wires the PIN field and buttons. A
     * saved countdown of at least 60 seconds restarts the lockout; below that, the attempt count
     * picks the warning shown.
     */
    private void setupPinInput() {
        final EditText pinInput = (EditText)findLockView(R.id.EditTextPIN);
        final Button button = (Button) findLockView(R.id.ButtonSubmit);
        button.setEnabled(false);

        // A zero limit clears all saved lockout state before restoring it.
        if (maxPinAttempts == 0) {
            resetLockState();
        }

        // Loaded from preferences so counts survive restarts.
        pinAttempts = getPrefInt(LOCK_ATTEMPT_COUNT, 0);
        securityAttempts = getPrefInt(RESET_PIN_ATTEMPT, 0);
        int countDownLeft = getPrefInt(LOCK_COUNTDOWN_LEFT, 0);

        // Example: 3 attempts with 300 saved seconds and no timer restart a 300,000 ms lockout;
        // with 30 saved seconds only a warning appears.
        if (pinAttempts > 0) {
            if (countDownLeft / 60 > 0) {
                if (pinLockTimer == null) {
                    int maxPinAttempCount = maxPinAttempts;
                    ErrorMessage message = ErrorMessage.PIN_ENABLE_TIME_LEFT;
                    showErrorBanner(message);
                    startPinLockTimer(countDownLeft * 1000L,
                            maxPinAttempCount, 60, this, this);
                }
            } else if (pinAttempts < maxPinAttempts - 1) {
                ErrorMessage message = ErrorMessage.WARN_N_FAILED_ATTEMPT_LEFT;
                showErrorBanner(message);
            } else if (pinAttempts >= maxPinAttempts - 1) {
                ErrorMessage message = ErrorMessage.WARN_NEXT_FAILED_ATTEMPT_LOCK;
                showErrorBanner(message);
            }
        }

        // Input is disabled while a lockout timer runs and the limit is reached.
        setPinInputEnabled(!isPinLockedOut());

        // Consumes every editor action and closes the keyboard on key down or Done; submitting
        // needs the button.
        TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
                    Log2.debug("LockPhoneService", "On Key down " + event
                            + " actionId = " + actionId);
                }
                // Precedence: key down is tested only with a non-null event, and Done needs no
                // event.
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                }
                return true;
            }
        };

        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    clearInputHighlight(pinInput, null);
                } else {
                    hideKeyboard();
                }
            }

        };
        pinInput.setOnEditorActionListener(editorActionListener);
        pinInput.setOnFocusChangeListener(focusChangeListener);
        // Any real change in the PIN text triggers takeCameraSnapshot, which only acts if a photo
        // is pending.
        pinInput.addTextChangedListener(new TextWatcher() {
            private String previousText = "";
            @Override
            public void afterTextChanged(Editable s) {
                // do nothing
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                if (s != null) {
                    previousText = s.toString();
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before,
                    int count) {
                String newText = (charSequence != null) ? charSequence.toString() : "";

                //Check edittext text change
                if ((previousText != null) && !previousText.equals(newText)) {
                    // Fires only when the text differs from its value before the change.
                    takeCameraSnapshot();
                }
            }
        });

        // Restored after the snapshot watcher is attached, so restoring text can trigger a pending
        // photo.
        pinInput.setText(pinText);

        // Submit is enabled only when the text passes PIN format validation.
        pinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                button.setEnabled(PINUtils.validatePinFormat(
                        pinInput.getText().toString()) == PINUtils.PIN_CHECK.FORMAT_OK);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                // beforeTextChanged enables from the old text; afterTextChanged then settles it
                // from the new text.
                if (s.length() > 0) {
                    button.setEnabled(true);
                } else {
                    button.setEnabled(false);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // do nothing
            }
        });

        // The shared clickListener tells buttons apart by view id.
        button.setOnClickListener(clickListener);

        TextView forgotPinText = (TextView) findLockView(R.id.ForgotPIN);
        forgotPinText.setPaintFlags(forgotPinText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        forgotPinText.setOnClickListener(clickListener);
    }

    /**
     * Clears every key in lk_pin_pref, including attempts, countdowns and lockout start.
     */
    private void clearPinPrefs() {
        Context appContext = getApplicationContext();

        SharedPreferences attemptCountPref = appContext.getSharedPreferences(
                PIN_PREFS_NAME, 0);

        SharedPreferences.Editor editor = attemptCountPref.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Handles the lock page buttons: hang-up, emergency, submit, forgot PIN and the action button
     * during ringing. The keyboard is hidden first on every click.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            Context appContext = getApplicationContext();
            hideKeyboard();
            // Hang-up ends the call and can take a pending photo.
            if (viewId == R.id.ws_hangup_emergency_call) {
                Log2.debug("LockPhoneService", "******* end call button pressed ********");
                endEmergencyCall();
                takeCameraSnapshot();
            } else if (viewId == R.id.ws_emergency_call) {
                // The list is rebuilt on each tap so SIM and buddy changes are picked up.
                takeCameraSnapshot();
                loadEmergencyList();
                int listSize = getEmergencyListSize();
                // A list holding only the label goes straight to the emergency dialer.
                if (listSize == 1) {
                    dialNumber(getEmergencyNumberAt(0), true);
                } else {
                    showLockSubView(EMERGENCY_LIST_ID);
                }
            } else if (v.getId() == R.id.ButtonSubmit) {
                Log2.debug("LockPhoneService", "Submit calling checkPIN");
                checkPin();
            } else if (v.getId() == R.id.ForgotPIN) {
                takeCameraSnapshot();

                // Make error banner disappear for any failure for sending forgot pin email.
                if (errorBanner != null) {
                    // Only timeout and invalid-SIM errors are hidden here; other banners stay.
                    String iccError = appContext.getResources().getString(
                            R.string.ws_activation_sms_error_timeout);
                    String invalidSimError = appContext.getResources().getString(
                            R.string.ws_error_invalid_sim_state);
                    if (errorText.getText().equals(iccError)
                            || errorText.getText().equals(invalidSimError)) {
                        errorBanner.setVisibility(View.GONE);
                    }
                }

                // When isDeviceUnsafe is true or the region has legal requirements and no
                // questions are stored, the reset e-mail is sent at once; otherwise the options
                // appear.
                boolean isLegal = PINUtils.isLegalRequirementRegion(appContext);

                // Every other device gets the options view.
                if (CommonPhoneUtils
                        .isDeviceUnsafe(appContext) || isLegal) {
                    if (TextUtils.isEmpty(wsStorage.getSecurityQuestions())) {
                        showLockSubView(FORGOT_PIN_SEND_EMAIL_DIALOG_ID);
                    } else {
                        showLockSubView(FORGOT_PIN_OPTIONS_DIALOG_ID);
                    }

                } else {
                    showLockSubView(FORGOT_PIN_OPTIONS_DIALOG_ID);
                }
            } else if (viewId == R.id.action_button) {
                // The overlay is hidden for one second and then restored.
                hideLockScreen();
                UiThread.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        unHideLockScreen();
                    }
                }, 1000L);
            }
        }
    };

    /**
     * Hides the soft keyboard for the PIN field; any failure, such as a missing window token, is
     * ignored.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        TextView pinEditText = (TextView) findLockView(R.id.EditTextPIN);
        // Only when an input method is active.
        if (imm.isActive()) {
            try {
                imm.hideSoftInputFromWindow(
                        pinEditText.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {
                // do nothing.
            }
        }
    }

    /**
     * Intent from the last lock start; null if the system restarted the service.
     */
    public Intent getLockIntent() {
        return lockIntent;
    }

    /**
     * Arms one photo, taken on the next PIN text change or button press that calls
     * takeCameraSnapshot, with this type recorded.
     */
    public void setPhotoMode(int mode) {
        snapshotType = mode;
        pendingCameraCapture = true;
    }

    /**
     * Builds the overlay when storage says the device is locked; otherwise runs the unlock steps
     * and removes it, which also stops the service.
     */
    private void setupLockScreen() {
        // With no lock in storage, no windows are added and onStartCommand finds lockView null.
        if (!wsStorage.isDeviceLocked()) {
            Log2.debug("LockPhoneService", "Device is not supposed to be locked");
            unlockPhone();
            removeLockScreen();
        } else {
            addLockWindow();
            // The banner image is sized to its drawable's intrinsic size.
            View banner = findLockView(R.id.Banner);
            if (banner != null && banner instanceof ImageView) {
                Drawable bannerDrawable = ((ImageView) banner).getDrawable();
                ViewGroup.LayoutParams bannerLayoutParams = banner
                        .getLayoutParams();
                bannerLayoutParams.height = bannerDrawable
                        .getIntrinsicHeight();
                bannerLayoutParams.width = bannerDrawable
                        .getIntrinsicWidth();
                banner.setLayoutParams(bannerLayoutParams);

            }
            // Banner fields used by the PIN error methods are set only on this path.
            errorBanner = findLockView(R.id.msgBanner);
            errorText = (TextView) errorBanner.findViewById(R.id.pm_errorText);
            CommonPhoneUtils.setLockedState(getApplicationContext(), true);
        }
    }

    /**
     * 1200 ms after a dial and 500 ms for later rechecks.
     */
    private void scheduleCheckTask(boolean fast) {
        long delay = (fast ? 1200L : 500L);
        UiThread.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkTopActivity();
            }
        }, delay);
    }

    /**
     * Turns focus on or off for the lock page controls when a sub-view opens or closes. The PIN
     * field is left alone during a lockout so it stays disabled.
     */
    private void setLockViewFocusable(boolean v) {
        if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
            Log2.debug("LockPhoneService", "enableLockPhoneView as " + v);
        }
        EditText pinEditText = (EditText
                ) findLockView(R.id.EditTextPIN);

        Button buttonPin = (Button) findLockView(R.id.ButtonSubmit);

        Button emergencyButton = (Button) findLockView(R.id.ws_emergency_call);
        ScrollView lockPage = (ScrollView) findLockView(R.id.lockPage);

        TextView forgotPinText = (TextView) findLockView(R.id.ForgotPIN);
        // Changing the field during a lockout would undo setPinInputEnabled(false).
        if (!isPinLockedOut() && (pinEditText != null)) {
            pinEditText.setFocusable(v);
            pinEditText.setFocusableInTouchMode(v);
            pinEditText.setClickable(v);
        }

        if (buttonPin != null) {
            buttonPin.setFocusable(v);
        }

        if (emergencyButton != null) {
            emergencyButton.setFocusable(v);
        }

        if (forgotPinText != null) {
            forgotPinText.setFocusable(v);
        }

        if (lockPage != null) {
            lockPage.setFocusable(v);
        }
    }

    /**
     * Adds the navigation-bar backing window and the lock window, after removing any that already
     * exist. Window types depend on API level and overlay permission, and flags are reapplied
     * whenever the system UI visibility changes.
     */
    @TargetApi(11)
    private void addLockWindow() {
        CommonPhoneUtils.setLockScreenActive(getApplicationContext(), true);

        boolean lockWindow = !usesOverlayType();
        WindowManagerWrapper wmWrapper = new WindowManagerWrapper(
                getApplicationContext(), lockWindow);

        // Any earlier windows are removed so the same views are never added twice.
        if (lockView != null) {
            if (Build.VERSION.SDK_INT >= 15) {
                if (navBarView != null) {
                    wmWrapper.removeView(navBarView);
                }
            }
            wmWrapper.removeView(lockView);
        }
        // The backing view is inflated fresh each time from API 15.
        if (Build.VERSION.SDK_INT >= 15) {
            LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            navBarView = (ViewGroup) inflater.inflate(R.layout.black_view, null);
            // Below API 26 a system overlay type, from 26 on the error type.
            int defaultType = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY
                    : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            // On Marshmallow and later without overlay permission, the toast type is used instead.
            int winType = PermissionUtil.isMarshmallowOrLater() && !canDrawOverlays()
                    ? WindowManager.LayoutParams.TYPE_TOAST : defaultType;

            // Five-int constructor: width, height, x 0, y equal to the navigation bar height,
            // type; it is neither focusable nor touchable.
            navBarParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    0,
                    getNavigationBarHeight(),
                    winType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                    PixelFormat.OPAQUE);
            try {
                // From API 23 the hiding flags are set and reapplied whenever the system changes
                // them.
                if (Build.VERSION.SDK_INT >= 23) {
                    navBarView.setSystemUiVisibility(getLockFlags(false));
                    navBarView
                            .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                                @Override
                                public void onSystemUiVisibilityChange(int visibility) {
                                    if (navBarView != null) {
                                        navBarView
                                                .setSystemUiVisibility(getLockFlags(false));
                                    }
                                }
                            });
                }
                wmWrapper.addView(navBarView, navBarParams);
            } catch (Exception e) {
                Log2.warn("LockPhoneService", e.getMessage(), e);
            }
        }
        // The toast type is used only from Marshmallow up to below N_MR1 without overlay
        // permission; otherwise the error type.
        int winType = PermissionUtil.isMarshmallowOrLater()
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1
                && !canDrawOverlays()
                ? WindowManager.LayoutParams.TYPE_TOAST
                : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

        // Full-screen, inside the screen, and allowed to lock while the screen is on.
        lockViewParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                winType,
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                    WindowManager.LayoutParams.FLAG_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                PixelFormat.OPAQUE);

            lockViewParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
            // Inflating with a root returns that root, so lockView is the LockScreenFrameLayout
            // wrapping lock_view.
            lockView = ((LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.lock_view, new LockScreenFrameLayout(getApplicationContext()));

        Log2.debug("LockPhoneService", "Adding lock screen to window Manager.");
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                lockView.setSystemUiVisibility(getLockFlags(false));
                // Reapplies the hiding flags whenever the system shows the bars again.
                lockView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if (lockView != null) {
                            lockView.setSystemUiVisibility(getLockFlags(false));
                        }
                    }
                });
            }
            // Registered before addView so the attach callback fires when the window is added.
            registerFingerprintListener(lockView);
            wmWrapper.addView(lockView, lockViewParams);
            startTopAppMonitor();
        } catch (Exception e) {
            Log2.warn("LockPhoneService", e.getMessage(), e);
        }
        // Flag set even if adding the window failed above.
        WidgetManager.getInstance().setFlag("widget.block.lockscreen", true);
    }

    /**
     * Flags for a layout behind the system bars; with keepBarsVisible false it also hides the bars
     * and dims. Every call here passes false, and below API 16 the result is 0.
     */
    @TargetApi(16)
    int getLockFlags(boolean keepBarsVisible) {
        int flags = 0;
        if (Build.VERSION.SDK_INT >= 16) {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

            // Hiding flags are added only when the bars should not stay visible.
            if (!keepBarsVisible) {
                flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
        }
        return flags;
    }

    /**
     * Resets the fingerprint text to its normal colour and tip after an error.
     */
    private void showFingerprintTips() {
        TextView tv = (TextView) findLockView(R.id.tv_fingerprint);
        if (tv != null) {
            tv.setTextColor(getResources().getColor(R.color.text_emphatic_on_light));
            tv.setText(R.string.ws_unlock_with_fingerprint_tips);
        }
    }

    /**
     * Reports a fingerprint unlock with the device's ANDROID_ID as the trigger field.
     */
    private void reportFingerprintUnlock() {
        if (this != null) {
            // ANDROID_ID comes from Settings.Secure for this device.
            final String triggerName = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            final ReportManager reportManager = new ReportManagerDelegate(
                    getApplicationContext());
            if (reportManager.isAvailable()) {
                final Report report = ReportBuilder.create("event");
                report.putField("event", "fingerprint_unlock_screen");
                report.putField("feature", "General");
                report.putField("trigger", triggerName);
                report.putField("category", "Fingerprint");
                report.putField("action", "Fingerprint Unlocked");
                report.putField("interactive", String.valueOf(true));
                report.putField("userInitiated", String.valueOf(true));
                report.putField("desired", String.valueOf(false));
                reportManager.report(report);
            }
        }
    }

    /**
     * Height of the system navigation bar; 0 when the resource cannot be found.
     */
    private int getNavigationBarHeight() {
        final Resources res = getApplicationContext().getResources();
        // Looked up by name in the platform "android" package.
        final int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return resourceId > 0 ? res.getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Tears the overlay down: stops top-app monitoring and call listening, removes attached
     * windows, clears lockView and stops the service, so the next start builds everything again.
     */
    private void removeLockScreen() {
        Log2.debug("LockPhoneService", "removeLockScreen()");
        stopTopAppMonitor();
        WindowManagerWrapper wmWrapper = new WindowManagerWrapper(getApplicationContext(),
                !usesOverlayType());
        // Windows are removed only when attached; a hidden overlay is simply dropped.
        if (lockView != null && lockView.getWindowToken() != null) {
            if (Build.VERSION.SDK_INT >= 15) {
                if (navBarView != null) {
                    wmWrapper.removeView(navBarView);
                }
            }
            Log2.debug("LockPhoneService", "removing view for lock screen");
            wmWrapper.removeView(lockView);
        }
        // Null marks "no overlay", which onStartCommand uses to decide on setupLockScreen.
        lockView = null;
        stopCallStateListener();
        // Called with the overlay gone; onDestroy then unregisters the screen receiver.
        stopSelf();
        CommonPhoneUtils.setLockScreenActive(getApplicationContext(), false);
        WidgetManager.getInstance().setFlag("widget.block.lockscreen", false);
    }

    /**
     * Detaches both windows but keeps lockView, so unHideLockScreen can re-add them.
     */
    private void hideLockScreen() {
        Log2.debug("LockPhoneService", "hideLockScreen()");
        WindowManagerWrapper wmWrapper = new WindowManagerWrapper(getApplicationContext(),
                !usesOverlayType());
        // Only when currently attached; a null token afterwards marks the hidden state.
        if (lockView != null && lockView.getApplicationWindowToken() != null) {
            if (Build.VERSION.SDK_INT >= 15) {
                if (navBarView != null) {
                    wmWrapper.removeView(navBarView);
                }
            }
            Log2.debug("LockPhoneService", "hiding lock screen");
            wmWrapper.removeView(lockView);
        }
    }

    /**
     * Re-adds the windows only when the overlay exists but is detached, rearming fingerprint
     * listening, then restarts top-app monitoring.
     */
    private void unHideLockScreen() {
        Log2.debug("LockPhoneService", "unHideLockScreen()");
        // Also the guard that makes repeated unhide requests harmless.
        if (lockView != null && lockView.getApplicationWindowToken() == null) {
            WindowManagerWrapper wmWrapper = new WindowManagerWrapper(
                getApplicationContext(), !usesOverlayType());
            // Needed because the detach handler removed the previous fingerprint listener.
            registerFingerprintListener(lockView);
            try {

                if (Build.VERSION.SDK_INT >= 15) {
                    // Assumes navBarView exists from API 15, which addLockWindow sets; a view
                    // still holding a parent is removed at once before adding.
                    if (navBarView.getParent() != null) {
                        wmWrapper.removeViewImmediate(navBarView);
                        Log2.debug("LockPhoneService", "navbarbg already added, remove it at 1st");
                    }
                    Log2.debug("LockPhoneService", "add navbarbg");
                    wmWrapper.addView(navBarView, navBarParams);
                }
                Log2.debug("LockPhoneService", "unhiding lock screen");
                // A lock view with a parent but no window token is removed immediately to avoid
                // adding it twice.
                if (lockView.getParent() != null) {
                    wmWrapper.removeViewImmediate(lockView);
                    Log2.debug("LockPhoneService", "topview already added, remove it at 1st");
                }
                Log2.debug("LockPhoneService", "add topview");
                wmWrapper.addView(lockView, lockViewParams);
            } catch (Exception e) {
                Log2.warn("LockPhoneService", e.getMessage(), e);
            }
            // Restarted here because hiding does not stop it, but a full removal does.
            startTopAppMonitor();
        }
    }

    /**
     * Takes one photo if a capture is pending and CAMERA is granted, then clears the pending flag.
     */
    private void takeCameraSnapshot() {
        if (PermissionUtil.
                hasAllRuntimePermissions(this,
                        new String[] { "android.permission.CAMERA" })
                && pendingCameraCapture) {
            Snapshot.getInstance().takePicture(this, snapshotCallback, cameraSurface);
            pendingCameraCapture = false;
        }
    }

    /**
     * Loads lock settings: message, alarm, tone, reason and fast-alarm flag from the intent
     * extras, or, for a null intent, message and alarm from stored state. An alarm switched off
     * stops a playing alarm.
     */
    public void applyLockCommand(Intent intent) {
        Context appContext = getApplicationContext();

        if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
            Log2.debug("LockPhoneService", "initCommandVariables intent = " + intent);
        }
        String strLockReason = "";
        // A null intent happens when the sticky service is restarted by the system.
        if (intent != null) {
            lockMessage = intent
                    .getStringExtra(LockCommand.Keys.m.toString());
            alarmEnabled = intent.getStringExtra(
                    LockCommand.Keys.a.toString()).equals(
                    "1");
            alarmTone = intent.getStringExtra(LockCommand.Keys.st
                    .toString());
            strLockReason = intent.getStringExtra(LockCommand.Keys.lr.toString());
            fastAlarmMode = facEnabledValue.equals(intent.getStringExtra(
                    LockCommand.Keys.fac.toString()));
        } else {
            // A "{0}" placeholder is filled with buddy numbers, or the user e-mail, or the device
            // id.
            lockMessage = wsStorage.getLockMessage();
            // Messages without a placeholder are used as stored.
            if (lockMessage.contains("{0}")) {
                String comments = wsStorage.getContactNumbers(true, true);
                // With buddies, the stored text is replaced by the buddy message before
                // formatting.
                if (comments.equals("")) {
                    // no buddies: use the user e-mail instead.
                    comments = wsStorage.getUserEmail();
                    // if still empty, use device id.
                    if (TextUtils.isEmpty(comments)) {
                        comments = BuddyUtils.getDeviceId(appContext);
                    }
                } else {
                    // buddies are set: use the buddy lock message.
                    lockMessage = appContext.getResources().getString(
                            R.string.ws_def_lock_msg_buddy);
                }
                lockMessage = StringFormatter.format(lockMessage,
                        new String[] { comments });
            }

            alarmEnabled = wsStorage.isAlarmEnabled();
        }
        if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
            Log2.debug("LockPhoneService", "strLockReason = " + strLockReason);
        }
        // lockReason keeps its previous value when the extra is absent or not a number.
        if (strLockReason != null) {
            try {
                lockReason = Integer.parseInt(strLockReason);
            } catch (Exception e) {
                Log2.debug("LockPhoneService", "Exception in trying to find the reason for lock", e);
            }
        }

        // Runs for both sources, so a lock without alarm silences a previous one.
        if (!alarmEnabled && alarmPlayer != null) {
            alarmPlayer.stop(true, alarmLooping);
        }
    }

    /**
     * Used by timer callbacks so their work runs on uiHandler's thread.
     */
    public void postToHandler(Runnable runnable) {
        uiHandler.post(runnable);
    }

    /**
     * Sends an Application event with the given name, action and screen when reporting is
     * available.
     */
    protected void reportAppEvent(final String event, final String action,
        final String screenName) {
        final ReportManager reportManager = new ReportManagerDelegate(
                getApplicationContext());

        if (reportManager.isAvailable()) {
            final Report report = ReportBuilder.create("event");
            report.putField("event", event);
            report.putField("category", "Application");
            report.putField("action", action);
            report.putField("feature", "General");
            report.putField("screen", screenName);
            report.putField("interactive", "true");
            report.putField("userInitiated", "true");
            reportManager.report(report);
        }
    }

    /**
     * Checks the typed PIN. A correct PIN unlocks, a correct temporary PIN starts the PIN change
     * and a wrong one is counted. Any result other than CORRECT_PIN, including the temporary PIN,
     * scrolls up, clears the field and reports a failed verification.
     */
    public void checkPin() {
        if (lockView != null) {
            Context appContext = getApplicationContext();
            Log2.debug("LockPhoneService", "checkPIN called");
            TextView pinEditText = (TextView) findLockView(R.id.EditTextPIN);
            String pin = pinEditText.getText().toString();
            PINUtils.PIN_CHECK pinRC = PINUtils.checkPin(pin);
            // Scrolling is posted so it runs after the current layout pass.
            if (pinRC != PINUtils.PIN_CHECK.CORRECT_PIN) {
                final ScrollView lockPage = (ScrollView) findLockView(R.id.lockPage);
                lockPage.post(new Runnable() {
                    @Override
                    public void run() {
                        lockPage.fullScroll(View.FOCUS_UP);
                    }
                });
                hideKeyboard();
                pinEditText.setText("");
                reportAppEvent("application_pin_verify_failure",
                        "PIN Verification Failed", "Application - PIN Verify");
            }
            // onPinVerified resets state; overlay removal happens elsewhere.
            if (pinRC == PINUtils.PIN_CHECK.CORRECT_PIN) {
                onPinVerified(appContext);
            } else if (pinRC == PINUtils.PIN_CHECK.TEMP_PIN_CORRECT) {
                // Counters reset before the change activity starts, just as after a correct PIN.
                resetLockState();
                Intent intent = QuaveVexIntents.CHANGE_PIN_FROM_TEMP_PIN
                        .getIntent(appContext).addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        | Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("com.ixsarix.temp_pin", pin)
                        .putExtra("com.ixsarix.change_pin_reason",
                                PINUtils.PIN_CHANGE_REASON.CHANGE_FROM_LOCK
                                        .name());
                if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
                    Log2.debug("LockPhoneService", "intent set for receiving = "
                            + intent.getAction());
                }
                // Same receiver registration and ordering as the security-answer path.
                IntentFilter intf = new IntentFilter(intent.getAction());
                registerChangePinResultReceiver(intf);
                startActivity(intent);
                changePinInProgress = true;
                hideLockScreen();
            } else if (!handleWrongPinAttempt(pinRC)) {
                // Only reached when the attempt limit is zero.
                showPinCheckError(pinRC);
            }
        }
    }

    /**
     * A running PIN countdown timer means an active lockout.
     */
    public boolean isPinLockActive() {
        return pinLockTimer != null;
    }

    /**
     * A running question timer means an active question lockout.
     */
    public boolean isSecurityLockActive() {
        return securityQuestionTimer != null;
    }

    /**
     * Shows the forgot-PIN choices with the e-mail option preselected. SMS is hidden when
     * isDeviceUnsafe is true, the region has legal requirements or SEND_SMS is missing, and is
     * disabled without buddies. Security questions appear only when enabled in configuration and
     * stored.
     */
    public void setupForgotPinOptions() {
        setLockViewFocusable(false);
        subViewShowing = true;
        LinearLayout listLayout = (LinearLayout) emergencyListView
                .findViewById(R.id.item_holder);
        listLayout.removeAllViews();
        final RadioGroup forgotPinOptions = (RadioGroup) emergencyListView.findViewById(R.id.radio_forgot_pin_options);
        forgotPinOptions.setVisibility(View.VISIBLE);
        forgotPinOptions.clearCheck();
        View messageBanner = emergencyListView.findViewById(R.id.msgBanner);
        if (null != messageBanner) {
            messageBanner.setVisibility(View.GONE);
        }

        LayoutInflater inflater1 = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        TextView listItem1 = (TextView) inflater1.inflate(
                R.layout.lock_view_emergency_list_item,
                null);
        listLayout.addView(listItem1);

        TextView title = (TextView) emergencyListView.findViewById(R.id.title);
        title.setText(R.string.forgot_pin);

        String strMsg = getString(R.string.ws_send_reset_pin_message);
        StringFormatter.setHtmlText(listItem1, strMsg);

        // Continue runs the checked option; cancel closes the view and restores focus.
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int viewId = v.getId();
                if (viewId == R.id.lock_btn_continue) {
                    // No checked option does nothing but redraw.
                    int rId = forgotPinOptions.getCheckedRadioButtonId();
                    if (rId == R.id.radio_answer_security_questions) {
                        showLockSubView(SECURITY_QUESTIONS_ID);
                    } else if (rId == R.id.radio_send_email) {
                        sendForgotPinEmail();
                    } else if (rId == R.id.radio_send_sms) {
                        sendTempPinOrToast(appContext);
                    }
                    floatingViewHolder.postInvalidate();
                } else if (viewId == R.id.cancel) {
                    dismissSubView();
                    setLockViewFocusable(true);
                }
            }

        };

        Button btContinue = (Button) emergencyListView
                .findViewById(R.id.lock_btn_continue);
        btContinue.setVisibility(View.VISIBLE);
        btContinue.setText(R.string.ws_btn_continue_free);
        btContinue.setOnClickListener(clickListener);

        Button cancelButton = (Button) emergencyListView
                .findViewById(R.id.cancel);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setText(R.string.btn_cancel);
        cancelButton.setOnClickListener(clickListener);
        CompatibilityUtils.setBackgroundKeepPadding(cancelButton,
                R.drawable.bg_button_secondary);
        cancelButton.setTextColor(getResources().getColor(
                R.color.emphatic_text_on_dark_btn));

        // Preselecting e-mail means continue always has a choice.
        RadioButton buttonSendEmail = (RadioButton)emergencyListView.findViewById(R.id.radio_send_email);
        buttonSendEmail.setChecked(true);
        boolean isLegal = PINUtils.isLegalRequirementRegion(this);

        boolean unsafe = CommonPhoneUtils.isDeviceUnsafe(appContext);
        RadioButton buttonSendSms = (RadioButton)emergencyListView.findViewById(R.id.radio_send_sms);
        String[] permissionList = new String[] { "android.permission.SEND_SMS" };
        boolean grantedSMS = PermissionUtil.hasAllRuntimePermissions(appContext,
                permissionList);
        // Any one of the three conditions hides the SMS option.
        if (unsafe || isLegal || !grantedSMS) {
            buttonSendSms.setVisibility(View.GONE);
        } else {
            buttonSendSms.setVisibility(View.VISIBLE);
            // Disabled but visible when no buddy can receive the SMS.
            if (wsStorage.getBuddies().size() > 0) {
                buttonSendSms.setEnabled(true);
                buttonSendSms.setClickable(true);
            } else {
                buttonSendSms.setEnabled(false);
                buttonSendSms.setClickable(false);
            }

        }
        RadioButton buttonAnswerSecurityQuestions = (RadioButton)emergencyListView.findViewById(R.id.radio_answer_security_questions);
        ConfigManager configManager = ConfigManager.getInstance(appContext);
        // Both configuration and stored questions are needed.
        if (configManager.getBooleanConfig(ConfigManager.Configuration.SECURITY_QUESTION_ENABLED) &&
                !TextUtils.isEmpty(wsStorage.getSecurityQuestions())) {
            buttonAnswerSecurityQuestions.setVisibility(View.VISIBLE);
        } else {
            buttonAnswerSecurityQuestions.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the remote unlock. It stops the alarm, stores the current SIM id and any subscriber
     * id the store does not list yet, then either shows the SIM-added dialog, whose button
     * unlocks, or unlocks at once.
     */
    public void handleUnlockCommand() {
        unlockPhone();
        Context appContext = getApplicationContext();
        hideKeyboard();
        String simId = CommonPhoneUtils.getSimId(appContext);
        boolean newSimAdded = false;
        // Skipped when SIM checking is disabled in storage.
        if (!wsStorage.isSafeSimCheckDisabled()
            && !wsStorage.isSafeSim(simId)) {
            if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
                Log2.debug("LockPhoneService", "Not safe SIM - adding! " + simId);
            }
            wsStorage.addSafeSim(simId);

            // The new-SIM flag is set only for ids longer than two characters and outside admin
            // lock mode.
            if ((simId.length() > 2) && (!CommonPhoneUtils.isAdminLockMode())) {
                wsStorage.setNewSimAdded(true);
                newSimAdded = true;
            }
        }

        // Assumes the framework provides the capability manager under this key.
        CapabilityManager ref = (CapabilityManager) FrameworkManager.getInstance(appContext).findItem("mfe:CapabilityManager");
        TelephonyCapability telephony = (TelephonyCapability) ref
                .getCapability("mfe:TelephonyCapability");

        // Each slot's subscriber id not yet listed is added and counts as a new SIM.
        if (telephony != null) {
            int numSubs = telephony.getSimCount();
            for (int i = 0; i < numSubs; i++) {
                String subscriberId = telephony.getSubscriberIdForSlot(i);

                if ((!TextUtils.isEmpty(subscriberId)) && !wsStorage.isSafeSim(
                        subscriberId)) {
                    wsStorage.addSafeSim(subscriberId);
                    newSimAdded = true;
                }
            }
        }

        // A new SIM keeps the overlay so the user sees the notice; unlocking then runs from that
        // dialog.
        if (newSimAdded) {

            // keep the lock window to get the user's response
            showLockSubView(SIM_IMSI_ADDED_ID);
        } else {
            // else remove lock
            unlockDevice();

        }
        // Cleared even while the SIM dialog is still on screen.
        CommonPhoneUtils.setLockScreenActive(getApplicationContext(), false);
    }

    /**
     * Stops the alarm and marks the device unlocked; the overlay is not removed here.
     */
    public void unlockPhone() {
        if (alarmPlayer != null) {
            alarmPlayer.stop(true, alarmLooping);
        }
        pinUnlocked = true;

        Log2.debug("LockPhoneService", "Unlocking phone");
        CommonPhoneUtils.setUnlockedState(getApplicationContext(), true);
    }

    /**
     * Reads the build property through reflection on SystemProperties; true when its uppercase
     * value contains "ATT" or "CRK", and false on any failure.
     */
    public boolean isAttOperator() {
        try {
            // The class is hidden from the public API, so it is loaded by name.
            Class<?> c1 = Class.forName("android.os.SystemProperties");
            Method get = c1.getMethod("get", new Class[] { String.class, String.class });
            String targetOperator = (String) get.invoke(c1,
                    "ro.build.target_operator", "unknown");
            Log2.debug("LockPhoneService", "targetOperator - " + targetOperator);
            // The default "unknown" contains neither substring.
            if (targetOperator != null) {
                return targetOperator.toUpperCase(Locale.US).contains("ATT")
                        || targetOperator.toUpperCase(Locale.US).contains("CRK");
            }
        } catch (NoSuchMethodError e) {
            Log2.debug("LockPhoneService", "Exception reflecting on setMode method. "
                    + e.getMessage());

        } catch (Exception e) {
            Log2.debug("LockPhoneService", "Exception attempting to get ro.build.target_operator : "
                            + e.getMessage());
        }
        return false;
    }

    /**
     * Receives camera results: raw JPEG data is saved under the current time in millis, and each
     * saved file is recorded with snapshotType and uploaded.
     */
    private Snapshot.SnapshotListener snapshotCallback =
            new Snapshot.SnapshotListener() {
                @Override
                public void onPictureSaved(String fileName) {
                    // A null name means saving failed, and nothing is uploaded.
                    if (fileName != null) {
                        if (Log2.isLoggable("LockPhoneService", Log.DEBUG)) {
                            Log2.debug("LockPhoneService", "File Name to upload = " + fileName);
                        }

                        PhotoUploader uploader = new PhotoUploader();
                        // The name without ".jpg" is the preference key and the upload boundary.
                        String boundaryString = fileName.replace(".jpg", "");

                        SharedPreferences sharedPrefs = getApplicationContext()
                                .getSharedPreferences("CommandInitiatorPrefs",
                                        Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        if (editor != null) {
                            editor.putInt(boundaryString, snapshotType);
                            editor.commit();
                        }

                        uploader.upload(getApplicationContext(), fileName,
                                Snapshot.Storage.INTERNAL, boundaryString, true);
                    }
                }

                @Override
                public void onPictureTaken(byte[] jpegData) {
                    Log2.debug("LockPhoneService", "Image Data");
                    // Without image data, another capture is scheduled 10 seconds later if CAMERA
                    // is still granted.
                    if (jpegData != null) {
                        String name = "" + System.currentTimeMillis();
                        Snapshot.getInstance().savePicture(getApplicationContext(), jpegData,
                            Snapshot.Storage.INTERNAL,
                            name);
                    } else {
                        // No image data: take another picture.
                        if (PermissionUtil.hasAllRuntimePermissions(LockPhoneService.this,
                                new String[] { "android.permission.CAMERA" })) {
                            // The delayed capture carries the current snapshotType.
                            Snapshot.getInstance().takePictureDelayed(getApplicationContext(),
                                    10000L, snapshotType);
                        }
                    }
                }
            };

    /**
     * Entry point for lock and unlock requests, serialized by lockMutex. UNLOCK unlocks, resets
     * all state and is not sticky; any other start builds or restores the overlay, applies the
     * command, shows the lock page, broadcasts PHONE_LOCKED with the reason and reports the lock.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (lockMutex) {
            // A null intent cannot be an unlock, so it follows the lock path.
            if ((intent != null)
                && (QuaveVexIntents.UNLOCK.getIntent(getApplicationContext())
                    .getAction().equals(intent.getAction()))) {
                Log2.debug("LockPhoneService", "Unlock device called....");
                handleUnlockCommand();
                resetLockState();
                return Service.START_NOT_STICKY;
            } else {
                Log2.debug("LockPhoneService", "onStartCommand() called");

                // A detached overlay is restored rather than rebuilt, keeping its views and
                // listeners.
                if ((lockView != null)
                        && (lockView.getApplicationWindowToken() == null)) {
                    Log2.debug("LockPhoneService", "View already present, unhide it");
                    unHideLockScreen();
                } else if (lockView == null) {
                    setupLockScreen();
                }

                // Still null when storage says the device is not locked; the lock steps are then
                // skipped.
                if (lockView != null) {
                    lockIntent = intent;
                    applyLockCommand(intent);
                    showLockScreen();
                    Intent lockedIntent = new Intent(
                            QuaveVexIntents.PHONE_LOCKED.toString())
                    .putExtra(LockCommand.Keys.lr.toString(),
                            lockReason);
                    sendBroadcast(lockedIntent);
                    reportLockEvent(getApplicationContext());
                }
                // Sticky, so the system restarts the service after a kill with a null intent, and
                // applyLockCommand falls back to stored settings.
                return Service.START_STICKY;
            }
        }
    }

    /**
     * Binding only hands out the service; it does not show the lock.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log2.debug("LockPhoneService", "onBind() called");
        return binder;
    }

    /**
     * Prepares telephony, the emergency list, the screen receiver, storage and the PIN limits
     * before any start command arrives.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // The one-argument call method is needed only below API 18.
        if (Build.VERSION.SDK_INT < 18) {
            try {
                callMethod = ITelephony.class.getMethod("call",
                        new Class[] { String.class });
            } catch (NoSuchMethodException ignored) {
            }
        }
        // From API 21 the Holo theme is applied to the views inflated by this service.
        if (Build.VERSION.SDK_INT >= 21) {
            setTheme(android.R.style.Theme_Holo);
        }

        // Must be set before startCallStateListener and loadEmergencyList, which both use it.
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Replays a call already in progress so the lock page starts in the right state.
        startCallStateListener();
        loadEmergencyList();
        // Same reflection as initializeTelephony; failure leaves telephonyService null until a
        // later retry.
        try {
            Method m = Class.forName(telephonyManager.getClass().getName())
                    .getDeclaredMethod("getITelephony");
            m.setAccessible(true); // if security settings allow this
            telephonyService = (ITelephony) m.invoke(telephonyManager);
        } catch (Exception e) {
            Log2.debug("LockPhoneService", "callManager()", e);
        }
        // Registered for the service lifetime and unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenStateReceiver, filter);
        wsStorage = AppConfigStore.getInstance(getApplicationContext());

        // Limits come from configuration; the duration is cast to int milliseconds.
        maxPinAttempts = ConfigManager.getInstance(getApplicationContext())
                .getMaxPinAttempts();
        lockDurationMillis = (int) ConfigManager.getInstance(getApplicationContext())
                .getLockDuration();

        // a lock duration of two minutes or less disables the PIN attempt limit.
        if (lockDurationMillis <= 2 * 60 * 1000) {
            maxPinAttempts = 0;
            lockDurationMillis = 6 * 60 * 1000;
        }

        // Negative limits are treated like zero, which disables counting.
        if (maxPinAttempts < 0) {
            maxPinAttempts = 0;
        }
    }

    /**
     * Unregisters the receiver registered in onCreate and stops top-app monitoring.
     */
    @Override
    public void onDestroy() {

        // Matches the registration in onCreate.
        unregisterReceiver(screenStateReceiver);
        stopTopAppMonitor();
        Log2.debug("LockPhoneService", "onDestroy");
        super.onDestroy();
    }

    /**
     * Root of the lock window: a white background, padding equal to the stable system-bar insets
     * so content stays clear of the bars, and its own class name reported in accessibility events.
     */
    private static class LockScreenFrameLayout extends FrameLayout {
        public LockScreenFrameLayout(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
        }

        @Override
        @TargetApi(21)
        public WindowInsets onApplyWindowInsets(WindowInsets insets) {
            // Stable insets from API 21 keep the padding from changing while bars appear and hide.
            if (Build.VERSION.SDK_INT >= 21) {
                setPadding(0, insets.getStableInsetTop(), 0, insets.getStableInsetBottom());
            }
            return super.onApplyWindowInsets(insets);
        }

        @Override
        public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
            super.onPopulateAccessibilityEvent(event);
            // The event names this layout class instead of the framework FrameLayout.
            event.setClassName(getClass().getName());
        }
    }
}
