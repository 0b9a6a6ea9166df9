/*
 * Shows a full-screen PIN prompt that is added to and removed from the window manager, with
 * subclasses supplying the middle content and reacting through the abstract hooks. Construction
 * inflates the layout and wires the pin panel, whose completed entries go to verifyPin. A correct
 * PIN resets the shared attempt limiter, calls onPinVerified, reports success and removes the
 * view, while a wrong one clears the entry, updates the banner and calls onPinFailed. Attaching to
 * a window fetches the limiter, registers the home-key and screen receivers and starts fingerprint
 * listeners; detaching undoes each of these and reports an exit event. Callers fill labels and
 * extra state through restoreState after construction.
 */
package com.zenrivio.pinmanager;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.biometric.FingerprintLifecycle;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.utils.DisplayUtils;
import com.zenrivio.utils.LimitPINAttemptsUtils;
import com.zenrivio.utils.PINUtils;
import com.zenrivio.utils.TextSink;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.managers.BrandingManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Constants;

import java.util.LinkedHashSet;

public abstract class AskPinView extends FrameLayout implements TextSink {

    private static String reasonExtraKey = "com.zenrivio.pinmanager.MainMenuPinActivity.reason";
    private static String pkgNameExtraKey = "com.zenrivio.pinmanager.MainMenuPinActivity.pkgName";
    private static String enterPinExtraKey = "com.zenrivio.pinmanager.MainMenuPinActivity.enterPin";
    /**
     * Static, so every instance shares one limiter. It is assigned in onAttachedToWindow, so
     * verifyPin relies on the view having been attached first.
     */
    public static LimitPINAttemptsUtils pinAttemptLimiter;
    private final int defaultState = 1;
    private final int maxAttempts = 3;
    private final String errorMsgKey = "BUNDLE_ERROR_MSG";
    private final String reasonOfPinKey = "BUNDLE_REASON_OF_PIN";
    private final String packageNameKey = "BUNDLE_PACKAGE_NAME";
    protected View contentContainer;
    protected PinPanel pinPanel;
    protected TextView errorText;
    protected View bannerView;
    protected View floatingHolder;
    private String dialogId = null;
    /**
     * Stays empty until restoreState finds a reason extra.
     */
    private String reason = "";
    public String packageName = null;
    private String submitButtonText = null;
    private boolean cancelButtonEnabled = false;
    /**
     * Holds the last error string resource from PINUtils, or -1 when the failed check has no
     * message.
     */
    private int failureCode = -1;
    /**
     * Insertion-ordered and free of duplicates, so a listener added twice is still started and
     * stopped once per event, in the order it was added.
     */
    private LinkedHashSet<FingerprintLifecycle> fingerprintListeners = new LinkedHashSet<>();


    public AskPinView(Context context) {
        super(context);
        init();
    }

    public AskPinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AskPinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void reportVerifyPinScreen(Context context) {
        String screen = "Application - PIN Verify";
        ReportBuilder.reportScreen(context, screen, "General", null, null, null);
        Log2.debug("REPORT", "reportScreenVerifyPin");
    }

    private void reportForgotPinScreen(Context context) {
        String screen = "Application - PIN Forgot";
        ReportBuilder.reportScreen(context, screen, "General", null, Boolean.TRUE, null);
        Log2.debug("REPORT", "reportScreenForgotPin");
    }

    /**
     * Called by the pin panel's listener with each completed entry.
     */
    private void verifyPin(String enteredPin) {
        PINUtils.PIN_CHECK pinCheck = PINUtils.checkPin(enteredPin);
        if (PINUtils.PIN_CHECK.CORRECT_PIN == pinCheck) {
            // A correct PIN clears the failure count, so the next prompt starts fresh.
            pinAttemptLimiter.reset();
            bannerView.setVisibility(View.GONE);
            // The subclass hook runs before the success report and before close detaches the view.
            onPinVerified();
            reportEvent("application_pin_verify_success", "PIN Verification Succeeded", "Application - PIN Verify");
            close();
        } else {
            pinPanel.clearPin();
            // When the limiter does not handle the attempt, the banner appears if there is a
            // message resource (-1 means none) or earlier failures. Input stays enabled for the
            // next try; only the limiter's lockout disables it (and enables it when it ends).
            if (!pinAttemptLimiter.handleFailedAttempt(pinCheck, enteredPin)) {
                failureCode = PINUtils.getPinErrorResId(pinCheck);
                // Example: a check with no message resource (failureCode -1) after two earlier
                // failures still shows the banner, which keeps its previous text. With -1 and no
                // failures, the banner is hidden.
                bannerView.setVisibility(((-1 != failureCode) ||
                        pinAttemptLimiter.getFailedAttemptCount() > 0) ? View.VISIBLE : View.GONE);
                if (-1 != failureCode) {
                    errorText.setText(failureCode);
                }
            }
            // Runs on every wrong entry, including ones the limiter handled.
            onPinFailed();
            reportEvent("application_pin_verify_failure", "PIN Verification Failed", "Application - PIN Verify");
        }
    }

    private String getSubmitButtonText() {
        return this.submitButtonText;
    }

    private boolean isCancelButtonEnabled() {
        return cancelButtonEnabled;
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With a non-null root, inflate attaches the layout to the new InsetsFrameLayout and
        // returns that root. So lockPinView is the black, inset-padded wrapper that gets added to
        // this view.
        View lockPinView = inflater.inflate(ResourceIds.LayoutRes.lock_pin_view,
                new InsetsFrameLayout(getContext().getApplicationContext()));
        lockPinView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(lockPinView);


        floatingHolder = findViewById(ResourceIds.IdRes.floatingViewHolder);
        // Touches inside the holder's visible rectangle ask the subclass to go back. The listener
        // returns true in every case, so touches on the holder never reach the views beneath it.
        floatingHolder.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                Rect r = new Rect();

                floatingHolder.getGlobalVisibleRect(r);
                if (r.contains(x, y)) {
                    onBackRequested();
                }

                return true;
            }
        });

        Context context = getContext().getApplicationContext();

        ConfigManager cm = ConfigManager.getInstance(context);
        // Unless branding is forced, the logo is sized to its drawable's intrinsic width and
        // height.
        if (!cm.getBooleanConfig(ConfigManager.Configuration.FORCE_LANG_AND_BRANDING)) {
            View logoView = findViewById(ResourceIds.IdRes.logo);

            if (logoView != null && logoView instanceof ImageView) {
                Drawable drawable = ((ImageView) logoView).getDrawable();

                ViewGroup.LayoutParams params = logoView.getLayoutParams();

                params.height = drawable.getIntrinsicHeight();
                params.width = drawable.getIntrinsicWidth();

                logoView.setLayoutParams(params);

            }
        }

        Button btnCancel = (Button) findViewById(ResourceIds.IdRes.btn_cancel);
        LinearLayout mainScreen = (LinearLayout) findViewById(ResourceIds.IdRes.main_screen);
        // The subclass content goes in at index 2, so main_screen in the layout needs at least two
        // children already. getContentView runs during construction, before any subclass
        // constructor body or field initialiser, so it cannot rely on subclass fields.
        mainScreen.addView(getContentView(), 2);

        // The flag is read once, while the view is being constructed.
        if (isCancelButtonEnabled()) {
            btnCancel.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Cancelling calls the subclass hook first, then removes the view.
                    AskPinView.this.onCancel();
                    close();
                }
            });
        } else {
            btnCancel.setVisibility(View.GONE);
        }

        pinPanel = (PinPanel) findViewById(ResourceIds.IdRes.pin_panel);
        pinPanel.setPinLength(6, 6);
        pinPanel.setOnAuthenticateListener(new PinPanel.AuthenticateListener() {

            @Override
            public void onPinEntered(String pin) {
                verifyPin(pin);
            }
        });

        // The logo is replaced only when branding supplies drawable 2. The custom image is set
        // from drawable 4 even when that is null, which leaves it empty.
        final Drawable drawable = BrandingManager.getBrandingDrawable(getContext(), 2);
        if (drawable != null) {
            final ImageView imageView = (ImageView) findViewById(ResourceIds.IdRes.logo);
            imageView.setImageDrawable(drawable);
        }
        final ImageView customImgView = (ImageView) findViewById(ResourceIds.IdRes.custom_branding_img);
        customImgView.setImageDrawable(BrandingManager.getBrandingDrawable(getContext(), 4));


        final TextView forgotPin = (TextView) findViewById(ResourceIds.IdRes.btn_forgot_pin);
        forgotPin.setPaintFlags(forgotPin.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        forgotPin.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both branches lead to onVerifyNeeded through handleAction. Only the branch
                // without telephony reports the forgot-PIN screen.
                if (CommonPhoneUtils.isTelephonyAvailable(getContext())) {
                    handleAction(3);
                } else {
                    handleAction(1);
                    reportForgotPinScreen(getContext().getApplicationContext());
                }
            }
        });

        // Cached here so that verifyPin and append3 can update the banner without further lookups.
        bannerView = findViewById(ResourceIds.IdRes.msgBanner);
        errorText = (TextView) bannerView.findViewById(ResourceIds.IdRes.pm_errorText);

    }

    protected void init() {
        initViews();
        reportVerifyPinScreen(getContext().getApplicationContext());
    }

    /**
     * Codes 1 and 3 ask the subclass for verification, 4 and 5 show the no-internet and
     * invalid-SIM errors, and any other code is ignored.
     */
    public void handleAction(int action) {
        switch (action) {
            case 1:
            case 3:
                onVerifyNeeded();
                break;
            case 4:
                showError(getContext(), Constants.DialogID.ERROR_NO_INTERNET);
                break;
            case 5:
                showError(getContext(), Constants.DialogID.ERROR_INVALID_SIM_STATE);
                break;
            default:
                break;
        }
    }

    public void showError(Context context, Constants.DialogID id) {
        // The id is kept while a dialog may be open and is reset to null when the dialog is
        // clicked.
        dialogId = id.toString();
        String error = DisplayUtils.getDialogMessage(context, id);
        // An empty message means the id is shown as a dialog. Otherwise the text goes into the
        // banner and the digits entered so far are cleared.
        if ("".equals(error)) {
            DisplayUtils.createDialog(context, id, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialogId = null;
                }
            });
        } else {
            pinPanel.clearPin();
            View msgBanner = findViewById(ResourceIds.IdRes.msgBanner);
            TextView errorMessage = (TextView) msgBanner.findViewById(ResourceIds.IdRes.pm_errorText);
            errorMessage.setText(error);
            msgBanner.setVisibility(View.VISIBLE);
        }
    }

    public abstract View getContentView();

    public abstract void onPinBundle(Bundle data);

    public abstract void onPinVerified();

    public abstract void onPinFailed();

    public abstract void onCancel();

    public abstract void onVerifyNeeded();

    public abstract void onBackRequested();

    public void addFingerprintLifecycle(FingerprintLifecycle listener) {
        fingerprintListeners.add(listener);
    }

    /**
     * Posted to the UI thread so it can be called from any thread. Null text hides the banner; any
     * other text shows it there.
     */
    @Override
    public void append3(final CharSequence text) {
        UiThread.post(new Runnable() {

            @Override
            public void run() {
                if (text != null) {
                    bannerView.setVisibility(View.VISIBLE);
                    errorText.setText(text);
                } else {
                    bannerView.setVisibility(View.GONE);
                }
                invalidate();
            }
        });
    }


    @Override
    public void append2(String idStr) {
    }


    /**
     * A new delegate is made for each event, and nothing is sent when the delegate reports itself
     * unavailable.
     */
    protected void reportEvent(String eventValue1, String eventValue2, String screen) {

        ReportManager reportDelegate = new ReportManagerDelegate(getContext().getApplicationContext());

        if (reportDelegate.isAvailable()) {
            Report report = ReportBuilder.create("event");

            report.putField("event", eventValue1);
            report.putField("category", "Application");
            report.putField("action", eventValue2);
            report.putField("feature", "General");
            report.putField("screen", screen);
            report.putField("interactive", "true");
            report.putField("userInitiated", "true");

            reportDelegate.report(report);
        }
    }

    public void close() {
        Log2.debug("AskPinView", "finish()");
        // removeView throws when the view is not attached, so a second close passes quietly. A
        // successful removal detaches the view and runs the cleanup in onDetachedFromWindow.
        try {
            final Context ctx = getContext().getApplicationContext();
            final WindowManager wm = (WindowManager) ctx
                    .getSystemService(Context.WINDOW_SERVICE);
            Log2.debug("AskPinView", "removeView()");
            wm.removeView(this);
        } catch (Exception e) {
            //quietly
        }
    }

    /**
     * Final, so subclasses get their data only through onPinBundle. That hook runs last, after
     * packageName and reason are set.
     */
    public final void restoreState(Bundle bundle) {
        // Falls back to the default enter_pin string when the bundle has no prompt text.
        String txt = bundle.getString(enterPinExtraKey) != null ? bundle.getString(enterPinExtraKey)
                : getContext().getString(ResourceIds.StringRes.enter_pin);
        // The package name and reason keep their current values when the bundle lacks them.
        if (bundle.getString(pkgNameExtraKey) != null) {
            packageName = bundle.getString(pkgNameExtraKey);
        }
        if (bundle.getString(reasonExtraKey) != null) {
            reason = bundle.getString(reasonExtraKey);
        }

        String appName = StateManager.getInstance(getContext().getApplicationContext()).getApplicationName();
        // The text is a format template that takes the application name as its argument. For
        // example, a template "Unlock %s" with the name "Mail" yields "Unlock Mail".
        txt = String.format(txt, appName);
        ((TextView) findViewById(ResourceIds.IdRes.enter_pin)).setText(txt);
        onPinBundle(bundle);
    }

    /**
     * Only the pin panel is toggled, and the change runs on the UI thread. Disabling also resets
     * any digits entered so far.
     */
    @Override
    public void setEnabled(final boolean enabled) {
        UiThread.post(new Runnable() {

            @Override
            public void run() {
                if (!enabled) {
                    pinPanel.resetPin();
                }
                pinPanel.setEnabled(enabled);
            }
        });
    }

    //This method was overridden to support particular key events.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;

        //Handles Back Key Events.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
            // Only key-up acts; the key-down of back falls through to the default dispatch. With
            // the floating holder showing, the subclass handles back; otherwise the prompt is
            // cancelled, reported as exited and closed.
            if(floatingHolder.getVisibility() == View.VISIBLE) {
                onBackRequested();
            } else {
                onCancel();
                reportEvent("application_pin_verify_exit", "PIN Verification Exited", "Application - PIN Verify");
                close();
            }
            handled = true;
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && (KeyEvent.KEYCODE_VOLUME_UP == event.getKeyCode() || KeyEvent.KEYCODE_VOLUME_DOWN == event.getKeyCode())) {
            // Handling of Volume Up/Down keys on PIN Screen
            handled = true;
            // From API 24 both volume keys are consumed on down and up, so they never reach the
            // default dispatch while the prompt has focus.
            Log2.debug("AskPinView", "Volume up/down is handled");
        }else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    @Override
    protected void onAttachedToWindow() {
        Log2.debug("AskPinView", "onAttachedToWindow");
        // Skipped in the layout editor, where no limiter, receivers or fingerprint listening are
        // set up.
        if (!isInEditMode()) {
            pinAttemptLimiter = LimitPINAttemptsUtils.getInstance(getContext());
            pinAttemptLimiter.registerListener(this);
            pinAttemptLimiter.refresh();
            // The close-system-dialogs broadcast carries the home-key reason, while the screen
            // filter drives fingerprint listening.
            getContext().registerReceiver(homeKeyReceiver,
                    new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            IntentFilter screenState = new IntentFilter();
            screenState.addAction(Intent.ACTION_SCREEN_OFF);
            screenState.addAction(Intent.ACTION_USER_PRESENT);
            getContext().registerReceiver(screenReceiver, screenState);

            for (FingerprintLifecycle fingerprintListener : fingerprintListeners) {
                fingerprintListener.startListening();
            }
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        Log2.debug("AskPinView", "onDetachedFromWindow");

        pinAttemptLimiter.unregisterListener(this);
        reportEvent("application_pin_verify_exit", "PIN Verification Exited", "Application - PIN Verify");

        if (!isInEditMode()) {
            getContext().unregisterReceiver(homeKeyReceiver);
            getContext().unregisterReceiver(screenReceiver);
        }

        // Listeners are stopped and then cleared, so any fingerprint listener must be added again
        // before the view is next attached.
        for (FingerprintLifecycle fingerprintListener : fingerprintListeners) {
            fingerprintListener.stopListening();
        }
        fingerprintListeners.clear();
        super.onDetachedFromWindow();
    }

    private BroadcastReceiver homeKeyReceiver;

    private BroadcastReceiver screenReceiver;

    {
        // Created in an instance initialiser, which runs before any constructor body, so both
        // receivers exist before init and before attachment.
        homeKeyReceiver = new BroadcastReceiver() {
            final String reasonKey = "reason";
            final String homeKeyValue = "homekey";

            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                    String reason = intent.getStringExtra(reasonKey);
                    if (reason != null) {
                        // Only a home-key reason, compared without regard to case, closes the
                        // prompt. Other reasons for closing system dialogs are ignored.
                        if (homeKeyValue.equalsIgnoreCase(reason)) {
                            close();
                        }
                    }
                }
            }
        };

        screenReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Fingerprint listening resumes when the user unlocks the device and stops when
                // the screen turns off. Other actions are ignored.
                if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                    Log2.debug("AskPinView", "user present start listening FP");

                    for (FingerprintLifecycle fingerprintListener : fingerprintListeners) {
                        fingerprintListener.startListening();
                    }
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    Log2.debug("AskPinView", "screen off stop listening FP");

                    for (FingerprintLifecycle fingerprintListener : fingerprintListeners) {
                        fingerprintListener.stopListening();
                    }
                }
            }
        };
    }

    /**
     * Read only by initViews.
     */
    public void setCancelButtonEnabled(boolean value) {
        this.cancelButtonEnabled = value;
    }

    public void setSubmitButtonText(String buttonText) {
        this.submitButtonText = buttonText;
    }

    /**
     * Black backdrop for the inflated layout. On API 21 and up it pads its top and bottom by the
     * stable system insets, keeping content clear of the system bars.
     */
    private static class InsetsFrameLayout extends FrameLayout {

        public InsetsFrameLayout(Context context) {
            super(context);

            setBackgroundColor(Color.BLACK);

        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WindowInsets onApplyWindowInsets(WindowInsets insets) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setPadding(0, insets.getStableInsetTop(), 0, insets.getStableInsetBottom());
            }
            return super.onApplyWindowInsets(insets);
        }
    }
}
