/*
 * Receives device-admin callbacks from the system and turns them into app actions. Enabling and
 * disabling are handed to TaskExecutor, so the admin-state refresh and the lock-on-disable logic
 * run off the callback thread, and password changes refresh the admin state. Failed unlocks feed a
 * counter kept in the "mugshot_shared_prefs" preferences: it is read, incremented and written back
 * on each failure. It is reset to zero once it reaches the threshold, after the snapshot intent is
 * broadcast, and on each successful unlock, so it counts consecutive failures across separate
 * broadcasts.
 */
package com.quavevex.suite.core;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.managers.DeviceManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

public class WSDeviceReceiver extends DeviceAdminReceiver {
    /**
     * Only a working copy: onPasswordFailed overwrites it from preferences before incrementing, so
     * its value between broadcasts is never relied on.
     */
    private int wrongPasswordAttempts = 0;

    /**
     * Called through onEnabled on the TaskExecutor thread; DeviceManager re-reads whether this
     * admin is active.
     */
    public void onDeviceAdminRefresh(Context context,
                              Intent intent) {
        DeviceManager.getInstance(context).refreshAdminState();
    }

    /**
     * Runs on the TaskExecutor thread via onDisabled. When lock-on-disable is on, it either
     * broadcasts the lock command or, if the app is uninstalling, skips the lock and clears the
     * uninstall flag two seconds later. The admin state is refreshed at the end whether or not the
     * lock setting is on.
     */
    public void onDeviceAdminDisabled(Context context,
                               Intent intent) {
        StateManager stateManager = StateManager.getInstance(context);
        if(stateManager.isLockOnAdminDisableEnabled()) {
            Log2.debug("WSDeviceReceiver", "DeviceAdmin disabled");

            // Disabling the admin while the app is being uninstalled must not lock the device, so
            // the CommonPhoneUtils uninstall flag separates that case from a user disabling the
            // admin.
            if (!CommonPhoneUtils.isAppUninstalling()) {
                context.sendBroadcast(
                        QuaveVexIntents.DEVICEADMIN_EXECUTE_LOCK.getIntent(context));
            } else {
                // The flag is cleared 2000 ms later on the TaskExecutor handler, so a later
                // disable that is not part of an uninstall sends the lock again.
                TaskExecutor.getHandler()
                        .postDelayed(new Runnable() {
                            @Override
                            public void run(){
                                Log2.debug("WSDeviceReceiver",
                                        "reset the setAppUninstalling");
                                CommonPhoneUtils.setAppUninstalling(false);
                            }
                        }, 2000L);

            }
        }
        DeviceManager.getInstance(context).refreshAdminState();
    }

    /**
     * No warning message is shown when disabling the device admin is requested.
     * @param context The context in which the receiver is running.
     * @param intent The intent being received.
     */
    @Override
    public CharSequence onDisableRequested(Context context,
            Intent intent) {
        return null;
    }

    /**
     * Handles the deactivation of the device admin on a background thread.
     * @param context The context in which the receiver is running.
     * @param intent The intent being received.
     */
    @Override
    public void onDisabled(final Context context,
            final Intent intent) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                onDeviceAdminDisabled(context, intent);
            }
        });
    }

    /**
     * Refreshes the device admin state on a background thread once the
     * device admin is enabled.
     * @param context The context in which the receiver is running.
     * @param intent The intent being received.
     */
    @Override
    public void onEnabled(final Context context,
            final Intent intent) {

        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                onDeviceAdminRefresh(context, intent);
            }
        });
    }

    @Override
    public void onPasswordChanged(Context context,
            Intent intent) {
        // Password state is only queried and logged when the admin is active and debug logging is
        // on.
        if (DeviceManager.getInstance(context).isAdminActive()
                && Log2.isLoggable("WSDeviceReceiver", Log.DEBUG)) {
            Log2.debug("WSDeviceReceiver", "isPasswordSet "
                    + DeviceManager.getInstance(context)
                                   .isSecureLockScreen());

        }

        if (Log2.isLoggable("WSDeviceReceiver", Log.DEBUG)) {
            Log2.debug("WSDeviceReceiver", "Intent " + intent.getAction());
        }

        // The cached admin state is refreshed after every password change, whatever the logging
        // outcome.
        DeviceManager.getInstance(context).refreshAdminState();

    }

    @Override
    public void onPasswordFailed(Context context,
            Intent intent) {
        Log2.debug("WSDeviceReceiver", "on Password Failed");

        // Check If Feature Available
        ComponentRegistrar featureChecker = new ComponentRegistrar(context);
        // While the feature_mugshot feature is disabled nothing is counted, so the stored counter
        // stays unchanged.
        if ( !featureChecker.isFeatureEnabled(context.getString(ResourceIds.StringRes.feature_mugshot)) ) {
            Log2.debug("WSDeviceReceiver", "mugshot feature not enabled");
            return;
        }

        StateManager stateManager = StateManager.getInstance(context);
        boolean isCameraCaptureEnabled = ConfigManager.getInstance(context).isCaptureCameraSupported();
        // When the build supports camera capture, the user's capture-camera setting must also be
        // on; builds without that support skip this check.
        if ( isCameraCaptureEnabled && !stateManager.isCaptureCamera() ) {
            Log2.debug("WSDeviceReceiver", "capture camera feature not enabled");
            return;
        }

        // If the state is unavailable or not activated, do not proceed
        if (stateManager == null || !stateManager.isActivated()) {
            return;
        }

        // The counter lives in private preferences rather than in the field, so consecutive
        // failures accumulate across broadcasts.
        SharedPreferences prefs = context.getSharedPreferences(
                "mugshot_shared_prefs", Context.MODE_PRIVATE);

        wrongPasswordAttempts = prefs.getInt(
                "wrong_pwd_attempt", 0);

        ++wrongPasswordAttempts;

        int threashHold = 0;

        // The threshold comes from the user's device-password-attempts setting when camera capture
        // is supported, otherwise from the MUGSHOT_WRONG_PWD_ATTEMPT configuration.
        if ( isCameraCaptureEnabled ) {
            threashHold = stateManager.getDevicePasswordAttempts();
        }
        else {
            threashHold = ConfigManager.getInstance(context)
            .getIntegerConfig(ConfigManager.Configuration.MUGSHOT_WRONG_PWD_ATTEMPT);
        }

        // A zero or negative threshold is raised to 1, so every failed attempt then triggers a
        // snapshot.
        if (threashHold <= 0)
            threashHold = 1;

        // Example with threshold 3: stored counts 0 and 1 become 1 and 2 and are saved. The third
        // failure makes it 3, which sends the snapshot broadcast and stores 0 again.
        if (wrongPasswordAttempts >= threashHold) {
            Intent i = QuaveVexIntents.SNAPSHOT_CLICK.getIntent(context);
            i.putExtra("CommandInitiatorPrefs", 1);
            context.sendBroadcast(i);

            if (Log2.isLoggable("WSDeviceReceiver", Log.DEBUG)) {
                Log2.debug("WSDeviceReceiver",
                        "on Password Failed " + threashHold + " Time");
            }

            // commit() writes synchronously, so the next failure broadcast reads the reset value.
            prefs.edit().putInt("wrong_pwd_attempt", 0).commit();
        }
        else {
            if (Log2.isLoggable("WSDeviceReceiver", Log.DEBUG)) {
                Log2.debug( "WSDeviceReceiver", "on Password Failed Attempt "
                        + wrongPasswordAttempts);
            }

            prefs.edit()
                    .putInt("wrong_pwd_attempt", wrongPasswordAttempts)
                    .commit();
        }
    }

    @Override
    public void onPasswordSucceeded(Context context,
            Intent intent) {
        Log2.debug("WSDeviceReceiver", "on Password Succeeded");

        SharedPreferences prefs = context.getSharedPreferences(
                "mugshot_shared_prefs", Context.MODE_PRIVATE);

        // A successful unlock restarts the count, so only consecutive failures can reach the
        // threshold.
        prefs.edit().putInt("wrong_pwd_attempt", 0).commit();
    }
}
