/*
 * Runs one dynamic branding pass and blocks the calling thread until it ends. startDynamicBranding
 * starts a countdown and the branding request, then waits on a shared lock. The wait ends when
 * either the primary-finish callback or the countdown completion records a result in resultCode
 * and releases the lock; the caller then returns that result. A running flag, cleared only by the
 * overall-finish callback, stops a second run from starting while the previous one is still
 * active.
 */
package com.zenrivio.oobe;

import android.content.Context;
import android.util.Log;

import com.zenrivio.activation.ActivationStateNotifier;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.dynamicbranding.BrandingCallback;
import com.zenrivio.dynamicbranding.DynamicBrandingConfig;
import com.zenrivio.oobe.BackgroundRegistrationError.ResultCode;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.core.CountdownTicker;

/**
 * Runs dynamic branding in the background and waits until its primary result
 * or a timeout arrives.
 */
final class BackgroundDynamicBranding implements BrandingCallback, CountdownTicker.CountdownCompletionListener {
    /** Tag for logging. */
    private static final String TAG = "BackgroundDynamicBranding";

    /** Singleton class. */
    private static BackgroundDynamicBranding instance = null;

    /** Context pointer */
    private Context context;

    /** Signal if dynamic branding is currently running. */
    private volatile boolean brandingRunning = false;

    /**
     * Countdown whose completion reports ERROR_TIMEOUT through onCountdownComplete; a new one is
     * created on every run.
     */
    private CountdownTicker brandingTimer;

    /**
     * Monitor that guards the running and done flags; the waiting caller and the signalling
     * callbacks all synchronize on it.
     */
    private Object lock = new Object();

    /**
     * Wait condition for doDynamicBranding, reset at the start of each run and set by the primary
     * result or by the timeout.
     */
    private volatile boolean brandingDone;

    /**
     * Outcome of the current run, reset to UNKNOWN by startDynamicBranding and written by the
     * primary-result or timeout callback before the caller is released.
     */
    private ResultCode resultCode;

    /**
     * Constructor.
     * 
     * @param context context pointer.
     */
    private BackgroundDynamicBranding(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returns the handle for this class.
     * 
     * @param context pointer.
     * @return dynamic branding object.
     */
    public synchronized static BackgroundDynamicBranding getInstance(Context context) {
        // A null context throws IllegalArgumentException; otherwise the first caller's application
        // context is kept for the life of the singleton and later contexts are ignored.
        if (context == null) {
            throw new IllegalArgumentException();
        }

        if (instance == null) {
            instance = new BackgroundDynamicBranding(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * This method will call dynamic branding API and block until it is done.
     */
    private void doDynamicBranding() {
        // Check and set happen under the lock so two callers cannot both start a run; if the
        // previous run's onDynamicBrandingFinish has not arrived yet, this returns at once and the
        // caller gets UNKNOWN.
        synchronized (lock) {
            if (brandingRunning) {
                Log2.error(TAG, "dynamic branding is already running");
                return;
            }
            brandingRunning = true;
            brandingDone = false;
        }
        ConfigManager lConfMgr = ConfigManager.getInstance(context);
        // The countdown length is the configured loop-back timeout multiplied by 2000, e.g. a
        // setting of 30 gives 60000.
        brandingTimer = new CountdownTicker(lConfMgr
                .getIntegerConfig(ConfigManager.Configuration.LOOP_BACK_TIMEOUT_SECS) * 2000,
                1, this, null);
        brandingTimer.start();
        DynamicBrandingConfig dynamicBrandingConfig = new DynamicBrandingConfig(context);
        // The timer is started before the request, so a request that never calls back still ends
        // the wait through the timeout.
        dynamicBrandingConfig.startBranding(this);
        synchronized (lock) {
            // Looping on the flag keeps a spurious wakeup from releasing the caller early; an
            // interrupt is only logged and waiting resumes.
            while (!brandingDone) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Log2.warn(TAG, "doDynamicBranding: ", e);
                }
            }
        }
    }

    /**
     * Signal that we are done.
     */
    private void signalBrandingDone() {
        synchronized (lock) {
            brandingDone = true;
            lock.notifyAll();
        }
    }

    private void cancelTimer() {
        if (brandingTimer != null) {
            brandingTimer.cancel();
        }
    }

    public ResultCode startDynamicBranding() {
        // Reset before each run so a run that cannot start because one is already running reports
        // UNKNOWN.
        resultCode = ResultCode.UNKNOWN;
        Log2.debug(TAG, "startDynamicBranding doDynamicBranding: start");
        // starting dynamic branding
        doDynamicBranding();
        Log2.debug(TAG, "startDynamicBranding doDynamicBranding: end");
        return resultCode;
    }

    @Override
    public void onBrandingStarted() {
    }

    /**
     * Maps the primary dynamic branding result to a result code and releases
     * the waiting caller.
     * 
     * @param aResult primary branding result.
     */
    @Override
    public void onPrimaryDynamicBrandingFinish(int aResult) {
        cancelTimer();
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "onPrimaryDynamicBrandingFinish result: " + aResult);
        }

        // Result 0 is SUCCESS and starts post-branding tasks; 1, 2 and 4 to 7 are
        // ERROR_INVALID_DATA; 3 is ERROR_FATAL; any other value, e.g. 9, is ERROR_NETWORK. Every
        // non-zero result clears the stored PIN.
        switch (aResult) {
            case 0:
                resultCode = ResultCode.SUCCESS;
                PostActivationTasks.launchPostBranding(context);
                break;

            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
                RegPolicyManager.getInstance(context).setPin("");
                resultCode = ResultCode.ERROR_INVALID_DATA;
                break;

            case 3:
                RegPolicyManager.getInstance(context).setPin("");
                resultCode = ResultCode.ERROR_FATAL;
                break;

            default:
                RegPolicyManager.getInstance(context).setPin("");
                resultCode = ResultCode.ERROR_NETWORK;
                break;
        }
        signalBrandingDone();
    }

    @Override
    public void onSecondaryDynamicBrandingFinish(int result) {
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "onSecondaryDynamicBrandingFinish result: " + result);
        }
        // Secondary results do not touch resultCode or the waiting caller; they are only forwarded
        // to the activation state notifier.
        ActivationStateNotifier.getInstance(context).onSecondaryBrandingFinished(result);
    }

    @Override
    public void onDynamicBrandingFinish(int aResult) {
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "onDynamicBrandingFinish result: " + aResult);
        }
        // The running flag is cleared only here, so a new run can start only after the overall
        // finish, not after a primary result or a timeout.
        synchronized (lock) {
            brandingRunning = false;
        }
    }

	@Override
	public void onCountdownComplete(int state) {
		// Only state 1 is treated as expiry; it records ERROR_TIMEOUT and releases the caller.
		if(state == 1){
		    resultCode = ResultCode.ERROR_TIMEOUT;
			signalBrandingDone();
		}
	}

}
