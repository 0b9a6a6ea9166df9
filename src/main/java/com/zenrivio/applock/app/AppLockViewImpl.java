/*
 * Lock screen shown over a locked app, built on AskPinView's PIN entry with an optional
 * fingerprint check. onPinBundle reads the package name from the launching Bundle and shows that
 * app's label and icon. Success by PIN or by fingerprint goes through onPinVerified, which marks
 * the view verified, detaches the fingerprint checker and pauses locking for the package;
 * cancelling sends the user home. close schedules a new lock check with 3000 unless the view was
 * verified, so onPinVerified must run before close.
 */
package com.zenrivio.applock.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.applock.AppLockFacade;
import com.zenrivio.applock.AppLockManager;
import com.zenrivio.biometric.AuthError;
import com.zenrivio.biometric.FingerprintListener;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.fingerprint.FingerprintChecker;
import com.zenrivio.pinmanager.AskPinView;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds.ColorRes;
import com.zenrivio.resources.ResourceIds.IdRes;
import com.zenrivio.resources.ResourceIds.LayoutRes;
import com.zenrivio.resources.ResourceIds.StringRes;
import com.zenrivio.utils.AppInfoUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.StringFormatter;

public class AppLockViewImpl extends AskPinView
{
    private String appLabel = null;
    private Drawable appIcon = null;
    private LayoutInflater inflater;
    private Context context = null;
    /**
     * onPinVerified sets this and onCancel clears it; close reads it to decide whether to schedule
     * another lock check.
     */
    private boolean verified = false;
    /**
     * Starts true; a fingerprint onError sets it false and onAuthenticated sets it back. While it
     * is true, PIN digits are accepted even when the attempt limiter is locked, and the
     * fingerprint tip text is restored after input.
     */
    private boolean authenticated = true;
    private TextView fingerprintText;
    
    /**
     * Restarts fingerprint listening. onError posts it with a delay; it is removed on detach and
     * when the screen state reports 0, so a pending restart does not fire for a view that is gone.
     */
    private Runnable checkerTask = new Runnable()
    {
        @Override
        public void run()
        {
            if (checker != null)
            {
                Log2.debug(TAG, "RegisterCheckerTask startListen()");
                checker.startListening();
            }
        }
    };
    
    private FingerprintChecker checker;
    
    private FingerprintListener listener = null;
    
    /**
     * Only this constructor creates the fingerprint checker and its listener; with the other two
     * constructors checker stays null, and onAttachedToWindow hides the fingerprint layout.
     */
    public AppLockViewImpl(Context context)
    {
        super(context);
        this.context = context;
        checker = new FingerprintChecker(context);
        listener = new FingerprintListener()
        {
            @Override
            public void onVerified(Object cookies)
            {
                Log2.debug(TAG, "onVerified()");
                bannerView.setVisibility(View.GONE);
                pinAttemptLimiter.reset();
                // Runs before close, so close sees the view as verified and skips the lock
                // re-check.
                AppLockViewImpl.this.onPinVerified();
                reportFingerprintUnlock();
                AppLockViewImpl.this.close();
            }
            
            @Override
            public void onRemoved()
            {
                Log2.debug(TAG, "CheckListener#onRemoved ");
                checker.stopListening();
                // Cancelling first sends the user home and leaves verified false, so the close
                // that follows schedules a re-check.
                AppLockViewImpl.this.onCancel();
                AppLockViewImpl.this.close();
            }
            
            @Override
            public void onError(AuthError error)
            {
                Log2.debug(TAG, "onError()");
                authenticated = false;
                String errorMsg = error.getErrorMessage();
                showFingerprintError(errorMsg);
                checker.stopListening();
                // checkerTask restarts listening after 5000 rather than right away.
                UiThread.postDelayed(checkerTask, 5000);
            }
            
            @Override
            public void onFailed(AuthError error)
            {
                Log2.debug(TAG, "onFailed()");
                bannerView.setVisibility(View.GONE);
                String errorMsg = error.getErrorMessage();
                // Unlike onError, a failed match leaves the checker listening, so the user can try
                // again.
                showFingerprintError(errorMsg);
            }
            
            @Override
            public void onAuthenticated()
            {
                Log2.debug(TAG, "onAuthenticated()");
                authenticated = true;
                initViews();
            }
        };
        
        checker.addListener(listener);
        addFingerprintLifecycle(checker);
    }
    
    public AppLockViewImpl(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public AppLockViewImpl(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    /**
     * Looks up the text view on first use. A null or empty message falls back to the generic
     * failure string, and the text is shown in red.
     */
    private void showFingerprintError(CharSequence text)
    {
        if (fingerprintText == null)
        {
            fingerprintText = (TextView) findViewById(IdRes.tv_fingerprint);
        }
        
        if (fingerprintText != null)
        {
            if (text == null || text.length() == 0)
            {
                text = getResources().getString(StringRes.ws_fingerprint_check_failed);
            }
            
            fingerprintText.setText(text);
            fingerprintText.setTextColor(getResources().getColor(ColorRes.red));
        }
    }
    
    /**
     * Restores the neutral tip text and its color after an error message.
     */
    private void initViews()
    {
        if (fingerprintText == null)
        {
            fingerprintText = (TextView) findViewById(IdRes.tv_fingerprint);
        }
        
        fingerprintText.setTextColor(getResources().getColor(ColorRes.text_emphatic_on_light));
        fingerprintText.setText(StringRes.ws_fingerprint_tips);
    }
    
    /**
     * Sends an event report with the device's Android ID as its trigger; when the report manager
     * is not available, nothing is sent.
     */
    private void reportFingerprintUnlock()
    {
        Context context = getContext();
        if (context != null)
        {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            
            Report report;
            ReportManager2 reportManager = new ReportManagerDelegate(context.getApplicationContext());
            
            if (reportManager.isAvailable2())
            {
                report = ReportBuilder.create("event");
                report.put("event", "fingerprint_unlock_screen");
                report.put("feature", "General");
                report.put("trigger", androidId);
                
                report.put("category", "Fingerprint");
                report.put("action", "Fingerprint Unlocked");
                report.put("interactive", String.valueOf(true));
                report.put("userInitiated", String.valueOf(true));
                report.put("desired", String.valueOf(false));
                
                reportManager.report2(report);
            }
        }
    }
    
    /**
     * Leaves the locked app by going to the home screen; the fingerprint checker itself is not
     * stopped here.
     */
    private void stopFingerprint()
    {
        AppLockManager.goToHome(getContext());
    }
    
    private void showPanel()
    {
        floatingHolder.setVisibility(VISIBLE);
    }
    
    @Override
    protected void init()
    {
        // getContentView inflates the layout with this inflater, so it is set before the base
        // initialization.
        inflater = LayoutInflater.from(getContext());
        setCancelButtonEnabled(true);
        
        String enter;
        try
        {
            // If the resource lookup fails, the submit button gets empty text.
            enter = getContext().getResources().getString(StringRes.al_btn_enter);
        }
        catch (Exception ex)
        {
            enter = "";
        }
        
        setSubmitButtonText(enter);
        
        try
        {
            super.init();
        }
        catch (Exception ex)
        {
            // failures of the base initialization are ignored
        }
    }
    
    @Override
    public void onPinBundle(Bundle extras)
    {
        // get package name
        packageName = extras.getString("com.zenrivio.pinmanager.MainMenuPinActivity.pkgName");
        // load application label and icon
        loadAppInfo(extras);
        
        // The icon and title views are filled only if they are found in the layout.
        ImageView img = null;
        try
        {
            img = (ImageView) this.findViewById(IdRes.al_appicon);
        }
        catch (Exception ex)
        {
            // icon view stays null
        }
        
        TextView txt = (TextView) this.findViewById(IdRes.al_title);
        
        if (img != null)
        {
            img.setImageDrawable(appIcon);
        }
        
        String title;
        try
        {
            // Any failure while formatting the title with the app label leaves the title empty.
            title = getContext().getString(StringRes.al_title, new Object[]
            {
                appLabel
            });
        }
        catch (Exception ex)
        {
            title = "";
        }
        
        if (txt != null)
        {
            txt.setText(title);
        }
        
    }
    
    @Override
    public void append3(CharSequence digit)
    {
        // A digit is accepted while the attempt limiter is unlocked, or at any time while
        // authenticated is true.
        if (!pinAttemptLimiter.isLocked() || authenticated)
        {
            super.append3(digit);
        }
        // This is posted whether or not the digit was accepted, so that fingerprint error text is
        // reset while fingerprint is usable.
        UiThread.runOnUiThread(new Runnable()
        {
            
            @Override
            public void run()
            {
                if (authenticated)
                {
                    initViews();
                }
            }
        });
    }
    
    @Override
    public void close()
    {
        super.close();
        // An unverified close, such as after a cancel or a fingerprint removal, asks AppLockFacade
        // to check again with 3000, so the app can be locked again.
        if (!isVerified())
            AppLockFacade.getInstance(context).scheduleCheck(3000);
    }
    
    /**
     * Loads the application label and icon using the data in the Bundle
     * 
     * @param extras The bundle containing either the resolve info or nothing for the package
     */
    public void loadAppInfo(Bundle extras)
    {
        // packageName must already be set, as onPinBundle does before calling this; the icon
        // lookup in both branches uses it.
        PackageManager pMgr = getContext().getPackageManager();
        
        PackageInfo pInfo = null;
        ResolveInfo resolveInfo = null;
        
        // A ResolveInfo passed in the Bundle is preferred, because it gives the launcher
        // activity's own label and icon.
        resolveInfo = (ResolveInfo) extras.getParcelable("com.zenrivio.applock.resolveinfo");
        
        // get application / package label.
        if (resolveInfo != null)
        {
            appLabel = resolveInfo.loadLabel(pMgr).toString();
            appIcon = AppInfoUtils.getAppIconFromInfo(getContext(), packageName, resolveInfo);
        }
        else
        {
            // no resolve info in the bundle, load info from the package
            try
            {
                // If the lookup fails, pInfo stays null, the label keeps its previous value and
                // only the icon is loaded.
                pInfo = pMgr.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                Log2.warn(TAG, "Exception", e);
            }
            catch (Exception ex)
            {
                Log2.warn(TAG, "getPackageInfo Exception", ex);
            }
            
            if (pInfo != null)
                appLabel = pInfo.applicationInfo.loadLabel(pMgr).toString();
            
            appIcon = AppInfoUtils.getAppIcon(getContext(), packageName);
        }
    }
    
    @Override
    public void onPinVerified()
    {
        // This must be set before close, so that close schedules no lock re-check.
        setVerified(true);
        checker.removeListener(listener);
        checker.stopListening();
        // Lets the user into the app by pausing locking for this package.
        AppLockFacade.getInstance(getContext()).pauseLocking(packageName);
    }
    
    @Override
    public void onPinFailed()
    {
        // The tip text is restored only while fingerprint has not reported an error, so an error
        // message stays visible after a wrong PIN.
        if (authenticated)
        {
            initViews();
        }
    }
    
    @Override
    public void onCancel()
    {
        // Leaving verified false makes the next close schedule a new lock check.
        setVerified(false);
        stopFingerprint();
        // This only detaches the listener; the checker keeps whatever listening state it had.
        checker.removeListener(listener);
    }
    
    @Override
    public void onVerifyNeeded()
    {
        // A failed lookup leaves its string empty, and the message is still built and shown.
        String msg = "";
        try
        {
            msg = getContext().getString(StringRes.ws_send_reset_pin_message_for_locked_app);
        }
        catch (Exception ex)
        {
            // message stays empty
        }
        
        String url = "";
        try
        {
            url = ConfigManager.getInstance(getContext()).getConfig(ConfigManager.Configuration.SERVER_LOGIN_URL)
                    .getValue();
        }
        catch (UseConfigSpecificMethod e)
        {
            // url stays empty
        }
        
        // Inserts the server login URL into the reset-PIN message.
        String enforcedMessage = StringFormatter.format(msg, new String[] { url });
        
        // The message layout is inflated and added to floatingHolder only once; later calls reuse
        // it and just make the holder visible again.
        if (contentContainer == null)
        {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            contentContainer = inflater.inflate(LayoutRes.lock_view_message, null);
            
            ((ViewGroup) floatingHolder).addView(contentContainer);
            floatingHolder.setVisibility(View.VISIBLE);
        }
        else
        {
            showPanel();
        }
        
        // change content
        final TextView messageView = (TextView) contentContainer.findViewById(IdRes.title);
        messageView.setText(StringRes.forgot_pin);
        
        final TextView warningView = (TextView) contentContainer.findViewById(IdRes.description);
        warningView.setText(enforcedMessage);
        
        // add click listener
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Only the close button hides the panel.
                if (view.getId() == IdRes.close)
                {
                    AppLockViewImpl.this.onBackRequested();
                }
            }
        };
        
        // change buttons
        
        final Button btnCancel = (Button) contentContainer.findViewById(IdRes.close);
        btnCancel.setVisibility(View.VISIBLE);
        btnCancel.setText(StringRes.btn_close);
        btnCancel.setOnClickListener(listener);
    }
    
    /**
     * Hides the whole floating holder; the inflated message panel stays attached so onVerifyNeeded
     * can reuse it.
     */
    @Override
    public void onBackRequested()
    {
        // hide the message panel
        floatingHolder.setVisibility(View.GONE);
    }
    
    @Override
    public View getContentView()
    {
        // override the layout
        return inflater.inflate(LayoutRes.applock_askpin, null);
    }
    
    public String getTopAppPackageName()
    {
        return packageName;
    }
    
    public boolean isVerified()
    {
        return verified;
    }
    
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // The fingerprint area is shown only when a checker exists and fingerprint is enabled in
        // settings.
        if (checker != null && checker.isEnabledInSettings())
        {
            findViewById(IdRes.layout_fingerprint).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(IdRes.layout_fingerprint).setVisibility(View.GONE);
        }
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        
        // Cancels any pending restart and detaches the listener, so fingerprint callbacks stop
        // reaching a detached view.
        UiThread.removeCallbacks(checkerTask);
        checker.removeListener(listener);
    }
    
    @Override
    public void onScreenStateChanged(int status)
    {
        super.onScreenStateChanged(status);
        // At status 0 only the pending restart is cancelled; the listener stays attached.
        if (status == 0)
        {
            Log2.debug(TAG, "screen off remove RegisterCheckerTask");
            UiThread.removeCallbacks(checkerTask);
        }
    }
    
    public void setTopAppPackageName(String pkg)
    {
        // A null or empty value is ignored and the previous package name is kept.
        if (!TextUtils.isEmpty(pkg))
        {
            packageName = pkg;
        }
    }
    
    public void setVerified(boolean isVerified)
    {
        this.verified = isVerified;
    }
    
    private static final String TAG = "AppLockViewImpl";
}
