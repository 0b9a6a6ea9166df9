/*
 * Static steps run after a successful activation. launchPostBranding records the device type, the
 * preinstall flag and the initial-scan switches. BackgroundRegistrationImpl calls startServices
 * and then sendActivationDone. startServices starts messaging in the background, marks
 * registration complete and broadcasts the heartbeat schedule. sendActivationDone copies the
 * email, MCC and subscription time into RegPolicyManager, finishes activation, then broadcasts the
 * scheduling, app-loading, state and completion intents, notifies the license change, schedules
 * the subscription check and cancels the register-now notification.
 */
package com.zenrivio.oobe;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zenrivio.activation.ActivationManager;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.messaging.MessagingManager;
import com.zenrivio.messaging.MessagingManagerImpl;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.core.SubscriptionCheckTask;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

final class PostActivationTasks {

  private static final String TAG = "BackgroundPostDynamicBrandingState";

  public static void launchPostBranding(Context context) {

    Log2.debug(TAG, "launchBGPostBrandingState start");

        // The tablet flag is only ever set here, never cleared.
        if (CommonPhoneUtils.isTablet(context)) {
            StateManager.getInstance(context).setTablet();
        }
        // The preinstall state is copied both ways, so a stale true is overwritten with false.
        if (ConfigManager.getInstance(context).isPreInstalled()) {
            RegPolicyManager.getInstance(context).setPreInstalled(true);
        }else {
          RegPolicyManager.getInstance(context).setPreInstalled(false);
        }

        // bit 1: VSM initial scan, bit 2: AP initial scan
        int enableFlags = StateManager.getInstance(context).getOobeFlags(3);

        // Each flag bit is tested separately: with enableFlags of 2, (2 & 1) is 0 and (2 & 2) is
        // 2, so only the AP scan is enabled.
        StateManager.getInstance(context).setVsmInitialScanEnable(
                (enableFlags & 1) != 0);

        StateManager.getInstance(context).setApInitialScanEnable(
                (enableFlags & 2) != 0);
    }

    static void startServices(Context context) {

        Log2.debug(TAG, "Starting services after activation");
        // Declared final so the background runnable can use it.
        final MessagingManager messaging = new MessagingManagerImpl(context);
        // start messaging
        if (messaging.isReady()) {
           // messaging.start runs on TaskExecutor, off the caller's thread. Its exceptions are
           // logged and do not reach the caller. If messaging is not ready, it is not started
           // here.
           TaskExecutor.execute(new Runnable(){  
		   @Override
		   public void run(){
                    try {
                        messaging.start();
                    } catch (Exception e) {
                        Log2.warn(TAG, "startServicesAfterActivation()", e);
                    }
		   }	
		   });
        }
        // Registration is marked complete here and again in startPostActivationProcesses.
        RegPolicyManager.getInstance(context).setRegistrationComplete(true);
        
        // Send the Schdule HB Intent
        Intent intent = QuaveVexIntents.SCHEDULE_HB.toIntent(context);
        // The heartbeat schedule is broadcast whether or not messaging started.
        context.sendBroadcast(intent);
    }
    static void sendActivationDone(Context context) {

        Log2.debug(TAG, "sendingBGActivationDone start");
        String userMail = RegPolicyManager.getInstance(context).getUserEmail();
        // The email is written back only when non-empty, so an empty value never overwrites the
        // stored one.
        if (!TextUtils.isEmpty(userMail)) {
            RegPolicyManager.getInstance(context).setEmail(userMail);
        }
        // Setting mcc
        String mcc = CommonPhoneUtils.getMcc(context);
        Log2.debug(TAG, "setting MCC now for OOBE registration to: " + mcc);
        // An empty MCC leaves any stored MCC untouched.
        if (!TextUtils.isEmpty(mcc)) {
            RegPolicyManager.getInstance(context).setMcc(mcc);
        }
        // Get the network time.
        if (ConfigManager.getInstance(context).isEnabled(
                ConfigManager.Configuration.PAYMENT_ENABLED)) {
            // The subscription time comes from the network time, and only when payments are
            // enabled.
            long time = RegPolicyManager.getInstance(context).getNetworkTime();
            RegPolicyManager.getInstance(context).setSubscriptionTime(time);
        }
        // Activation is finished before the post-activation broadcasts and module start, so
        // receivers see a finished activation.
        finishActivation(context);
        startPostActivationProcesses(context);
        Log2.debug(TAG, "sendingBGActivationDone end");
    }

    private static void finishActivation(Context context) {
        ActivationManager.getInstance(context).finish();
    }

    private static void startPostActivationProcesses(Context context) {

        Log2.debug(TAG, "startBGPostActivationProcesses start");

        // The welcome screen is marked as shown unless legacy activation support is enabled.
        if (ConfigManager.getInstance(context).isEnabled(
                ConfigManager.Configuration.LEGACY_ACTIVATION_SUPPORT) == false) {
            StateManager.getInstance(context).setWelcomeScreenShown(true);
        }

        Intent intent = QuaveVexIntents.SCHEDULE_SERVICE.toIntent(context);
        context.sendBroadcast(intent);

        // Start all modules.
        ComponentRegistrar registrar = new ComponentRegistrar(context);
        registrar.notifyLicenseChanged(); 

        Log2.debug(TAG, "After startOtherComponentsAfterActivation");

        // Runs after the module notification, so the subscription check is scheduled after the
        // modules have been told about the license.
        SubscriptionCheckTask.schedule(context, true);

        Log2.debug(TAG, "After setupServiceAfterActivation");

        Log2.debug(TAG, "building third party apps");

        // once registration complete
        // send this broad cast to get the Third party apps names
        intent = QuaveVexIntents.LOAD_THIRD_PARTY_APPS.toIntent(context);
        context.sendBroadcast(intent);

        // Inform the state receiver about registration completion
        intent = new Intent(QuaveVexIntents.STATE_RECEIVER.toString())
                .putExtra("state",
                        1);
        context.sendBroadcast(intent);

        // The completion flag is set again just before the completion broadcast, so it holds when
        // receivers react.
        RegPolicyManager.getInstance(context).setRegistrationComplete(true);
        intent = QuaveVexIntents.REGISTRATION_COMPLETE.toIntent(context);
        context.sendBroadcast(intent);
         // Cancels the register-now notification, whose id is read from an integer resource.
         NotificationTray.getInstance(context).cancel2(context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_register_now_id));
        Log2.debug(TAG, "startBGPostActivationProcesses end");
    }
}
