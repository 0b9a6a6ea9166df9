/*
 * Links phone-call state to app locking by listening on TelephonyManager while an app is locked.
 * It registers itself as the AppLockManager's listener: a lock starts call-state listening and an
 * unlock stops it, but only while the enabled flag is set. The flag starts set; disable clears it
 * and stops listening at once. Idle and off-hook states schedule a lock check in 500 ms. Ringing
 * sends the user home and unlocks the top package for a minimum interval.
 */
package com.zenrivio.applock;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.applock.watch.AppLockMonitor;
import com.zenrivio.monitor.TopAppMonitor;

import java.util.concurrent.CountDownLatch;

/**
 * Locking support class for phone call monitoring
 */
public class PhoneStateLockManager implements AppLockListener {

    private TelephonyManager telephony;
    private PhoneStateListener phoneListener;
    private CountDownLatch readyLatch = new CountDownLatch(1);
    /**
     * Starts true, so listening follows lock events from construction until disable is called.
     */
    private boolean enabled = true;

    private Context context;
    private AppLockManager manager;

    public PhoneStateLockManager(Context context, AppLockManager manager){
        this.manager = manager;
        // startListening and stopListening do nothing when this is null.
        this.telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        this.context = context.getApplicationContext();
        // The listener is created on the UI thread: at once when constructed there, else posted,
        // and the constructor blocks until that task runs.
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createListener();
                readyLatch.countDown();
            }
        });
        awaitReady();
        // Registration follows awaitReady, so lock events that arrive after construction find the
        // listener already created.
        this.manager.setListener(this);
    }

    private void awaitReady() {
        try {
            readyLatch.await();
        } catch (InterruptedException ex) {
        }
    }

    private void createListener(){
        this.phoneListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        Log2.debug("PhoneStateAppLockManager",
                                "CALL_STATE_IDLE: incomingNumber: " + incomingNumber);
                        // Idle and off-hook both schedule a check 500 ms out. scheduleCheck
                        // cancels any pending check first, so repeated state changes still lead to
                        // one check.
                        manager.scheduleCheck(500L);
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        Log2.debug("PhoneStateAppLockManager", "CALL_STATE_OFFHOOK");
                        manager.scheduleCheck(500L);
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        TopAppMonitor.TopAppState topApp =
                                TopAppMonitor.getInstance(context).getTopAppState();
                        // With no known top package, ringing only logs.
                        if (topApp.topPackage != null) {
                            AppLockManager.goToHome(context);
                            // On ringing, goes home and unlocks the top package for
                            // minLockIntervalMs. That unlock reaches onAppUnlocked, which stops
                            // listening while enabled.
                            manager.unlockAppTemporarily(topApp.topPackage, AppLockMonitor.minLockIntervalMs);
                        }
                        Log2.debug("PhoneStateAppLockManager", "CALL_STATE_Ringing");
                        break;
                    default:
                        break;
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };
    }


    private void stopListening(){
        Log2.debug("PhoneStateAppLockManager","******* Stop TAPI Listener ************");
        if(null != this.telephony){
            // LISTEN_NONE removes this listener's registration for all events.
            telephony.listen(phoneListener,PhoneStateListener.LISTEN_NONE);
        }
    }

    private void startListening(){
        Log2.debug("PhoneStateAppLockManager","******* Start TAPI Listener ************");
        if(null != this.telephony){
            int eventMask =  PhoneStateListener.LISTEN_CALL_STATE;
            telephony.listen(phoneListener,eventMask);
            // The current call state is passed to the listener at once, so a call already off-hook
            // or ringing when locking starts is handled straight away; idle is not replayed.
            int callState = telephony.getCallState();
            if (TelephonyManager.CALL_STATE_OFFHOOK == callState ||
                    TelephonyManager.CALL_STATE_RINGING == callState) {
                phoneListener.onCallStateChanged(callState, "");
            }
        }
    }

    public void enable(){
        // Only sets the flag; listening resumes at the next lock event, not now.
        this.enabled = true;
    }

    @Override
    public void onAppLocked(TopAppMonitor.TopAppState topApp) {
        if(this.enabled){
            startListening();
        }
    }

    @Override
    public void onAppUnlocked(String packageName) {
        if(this.enabled){
            stopListening();
        }
    }

    public void disable(){
        // The flag is cleared first, so this stop holds until enable is called; later unlock
        // events no longer call stopListening.
        this.enabled = false;
        stopListening();
    }
}
