/*
 * Gates and delays safe-zone location sends. trySend() checks a config switch (on by default),
 * activation, EULA acceptance and the registered preference. scheduleSend() then posts one task
 * that runs a minute later, re-checks activation and requires a Low Wi-Fi risk level before
 * handing off to SafeZoneSender.
 */
package com.zenrivio.safezone;

import android.content.Context;
import android.text.format.DateUtils;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.wifi.result.WifiRisk;
import com.ixsarix.core.WsConfig;
import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.wifi.WiFiRiskManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.activation.ActivationManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class SafeZoneUtils {
    private static final String FEATURE_TAG = "SafeZoneUtils";

    /**
     * True from the moment a task is posted until it finishes, shared by all callers in the
     * process.
     */
    private static AtomicBoolean sending = new AtomicBoolean(false);

    public static void trySend(final Context context) {
        if (null == context)
            return;

        Log2.debug(FEATURE_TAG, "send safezone");
        boolean enabled = WsConfig.getBoolean(context,
                "enable_safezone_location", true);
        // All four conditions must hold; a null context has already returned before any of them is
        // read.
        if (enabled && ActivationManager.isActivated(context)
                && StateManager.getInstance(context).isEulaAccepted()
                && PreferenceUtils.getBoolean(context, "user_registered")) {
            Log2.debug(FEATURE_TAG, "ok to send in safe wifi");
            scheduleSend(context);
        }
    }

    /**
     * schedule auto send task, only if last task has finished, can schedule
     * this send task
     *
     * @param context
     */
    private static void scheduleSend(final Context context) {
        // this will make sure only one auto send task at one time
        if (!sending.compareAndSet(false, true)) {
            // A request arriving while a task is pending or running is dropped rather than queued,
            // so several triggers within the minute yield one send.
            Log2.debug(FEATURE_TAG, "is sending, return");
            return;
        }
        Log2.debug(FEATURE_TAG, "is not sending, try to send");

        TaskExecutor
                .getHandler()
                .postDelayed(
                        new Runnable() {

                            @Override
                            public void run() {

                                // The finally block clears the flag even when a check or the send
                                // throws; otherwise no later task could ever be scheduled.
                                try {
                                    // check current activation status and
                                    // wifi risk level
                                    boolean activated = ActivationManager
                                            .isActivated(context);

                                    // Activation and Wi-Fi risk are read again when the task runs,
                                    // because either may have changed during the one-minute delay;
                                    // any risk level other than Low skips the send.
                                    boolean isSafeWifi = WifiRisk.RiskLevel.Low == WiFiRiskManager
                                            .getInstance(context)
                                            .getRiskLevel();

                                    if (activated && isSafeWifi) {
                                        new SafeZoneSender(context).send();
                                    }

                                } catch (Exception e) {
                                    Log2.error(FEATURE_TAG,
                                            "try to send, error");

                                } finally {
                                    // after task has finished, reset task
                                    // status
                                    sending.set(false);
                                    Log2.debug(FEATURE_TAG,
                                            "try to send, finish");

                                }
                            }
                        },
                        DateUtils.MINUTE_IN_MILLIS );
    }
}
