/*
 * Runs as a foreground service that registers broadcast receivers listed in an XML resource,
 * choosing which ones to register from the app's state on each start command. onCreate shows the
 * sticky notification and loads the configured receivers through ReceiverConfigReader.
 * onStartCommand registers all of them once the EULA is accepted, registration is complete and
 * dynamic branding is done; while it waits for branding under forced registration, it registers
 * only those whose filters carry the install referrer action; otherwise it stops itself.
 * registeredMode records which set is registered, so repeated start commands skip re-registration,
 * and a start intent can also ask the service to start another service of the same package.
 */
package com.zenrivio.broadcast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.product.ProductInfo;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.notificationtray.TrayChannel;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MMSSystemBroadcastListencerService extends Service {

    /**
     * Actions matched case-insensitively by matchesAnyAction to pick the receivers registered
     * while the service waits for branding.
     */
    private static final String[] INSTALL_REFERRER_ACTIONS = new String[] {
            "com.android.vending.INSTALL_REFERRER",
            "com.android.vending.INSTALL_REFERRER"
    };

    private static final String TAG = MMSSystemBroadcastListencerService.class.getSimpleName();
    /**
     * Filled in onCreate from the XML resource; empty before that and null after onDestroy.
     */
    private List<ReceiverEntry> configuredReceivers = new ArrayList<>();
    /**
     * Receivers currently registered on this service's context, unregistered one entry at a time
     * by unregisterAllReceivers and onDestroy.
     */
    private List<ReceiverEntry> activeReceivers = new ArrayList<>();
    /**
     * NONE means nothing is registered, UNBLOCKED means only the install referrer receivers, and
     * ALL means every configured receiver.
     */
    private enum REGISTERED_MODE { NONE, UNBLOCKED, ALL }
    private REGISTERED_MODE registeredMode = REGISTERED_MODE.NONE;

    /**
     * Returns null unless the intent has isStartService true and a non-null vlaue_class. Otherwise
     * it builds an explicit intent for that class name in this package and passes
     * stopRunningService on as intent_name_stop_self. For example, isStartService true,
     * vlaue_class "a.B" and no stopRunningService give an intent for component (this package,
     * "a.B") with intent_name_stop_self false.
     */
    private Intent buildStartServiceIntent(Intent intent) {
        Intent startServiceIntent = null;

        if (intent != null
                && Boolean.valueOf(intent.getBooleanExtra("isStartService", false))) {
            String serviceClassName = intent.getStringExtra("vlaue_class");

            if (serviceClassName != null) {
                boolean stopService =
                        intent.getBooleanExtra("stopRunningService", false);
                String packageName = getPackageName();

                startServiceIntent = new Intent();
                startServiceIntent.setComponent(new ComponentName(packageName, serviceClassName));
                startServiceIntent.putExtra("intent_name_stop_self", stopService);

                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "Start Service request for : " + serviceClassName + " is to Stop Service " + stopService);
                }
            }
        }
        return startServiceIntent;
    }

    private void registerReceiversForActions(String[] actions) {
        // Clears whatever was registered before, so only the matching subset stays active.
        unregisterAllReceivers();
        for (ReceiverEntry entry: configuredReceivers) {
            for (IntentFilter filter: entry.filters) {
                // An entry is added and registered once for each of its filters that matches, and
                // each filter is registered separately with the same receiver.
                if(matchesAnyAction(filter, actions)) {
                    activeReceivers.add(entry);
                    registerReceiver(entry.receiver, filter);
                }
            }
        }
    }

    /**
     * Returns true as soon as any action of the filter equals any given action, ignoring case. A
     * filter with no actions, or an empty actions array, gives false.
     */
    private boolean matchesAnyAction(IntentFilter filter, String actions[]) {
        boolean flag = false;
        Iterator<String> iter = filter.actionsIterator();
        while (iter.hasNext()) {
            String action = iter.next();
            for (String a: actions) {
                if(a.equalsIgnoreCase(action)) {
                    return true;
                }
            }
        }
        return flag;
    }

    /**
     * True only when dynamic branding is not done and the FORCE_REGISTRATION config is on. In this
     * state only the install referrer receivers are registered, and the notification gets no
     * content intent.
     */
    private boolean shouldWaitForReferrer(boolean brandingDone) {
        if(!brandingDone
                && ConfigManager.getInstance(this).getBooleanConfig(ConfigManager .Configuration.FORCE_REGISTRATION)) {
            if (Log2.isLoggable(TAG, Log.DEBUG))
                Log2.debug(TAG, "Wait for GARefferrer");
            return true;
        }
        return false;
    }

    /**
     * With forced registration off this returns true; with it on, the result is the stored
     * user_registered preference.
     */
    private boolean isRegistrationComplete() {
        boolean isFRRequired = ConfigManager.getInstance(this).getBooleanConfig(
                ConfigManager.Configuration.FORCE_REGISTRATION);
        if (isFRRequired) {
            return PreferenceUtils.getBoolean(this, "user_registered");
        }
        return true;
    }

    /**
     * Does nothing before Android 8.0. On later versions it creates the sticky channel, builds the
     * notification and calls startForeground, which a service started with startForegroundService
     * must do promptly. It is called from both onCreate and onStartCommand, so every start request
     * is followed by it.
     */
    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            TrayChannel trayChannel = TrayChannel.createStickyChannel(this);
            NotificationManager notificatinoManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificatinoManager.createNotificationChannel(trayChannel.toNotificationChannel());

            PendingIntent contentIntent = null;
            boolean waitForReferrer = shouldWaitForReferrer(StateManager.getInstance(this).isDynamicBrandingDone());
            // Tapping the notification opens the activity for this action only after the referrer
            // wait is over; while waiting, the notification has no content intent.
            if(!waitForReferrer) {
                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "Setting intent for foreground notification");
                }

                Intent actionMainIntent = new Intent("mcafee.intent.action.actr");
                // NEW_TASK is needed to start an activity from outside an activity, and CLEAR_TASK
                // replaces any existing task with a fresh one.
                actionMainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // FLAG_UPDATE_CURRENT lets a repeated call reuse the pending intent with request
                // code 0 and refresh its extras.
                contentIntent = PendingIntent.getActivity(this, 0, actionMainIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }

            int stiky_notification_id = getResources().getInteger(ResourceIds.IntegerRes.stcky_ntf_id);
            ProductInfo.registerProductName(this, "product_name");
            String contenttext = getString(ResourceIds.StringRes.sticky_notification_content);
            Notification notification = new NotificationCompat.Builder(this, trayChannel.getId())
                    .setContentTitle((CharSequence) getString(ResourceIds.StringRes.sticky_notification_title))
                    .setContentText(contenttext)
                    .setSmallIcon(ResourceIds.DrawableRes.action_bar_app_icon_white)
                    .setContentIntent(contentIntent)
                    .build();

            // The same resource id is used to post the notification here and to cancel it in
            // onDestroy.
            startForeground(stiky_notification_id, notification);
            notificatinoManager.notify(stiky_notification_id, notification);
        }
    }

    private void registerAllReceivers() {
        // After this assignment, activeReceivers and configuredReceivers refer to the same list
        // object, so a change made through one is seen through the other.
        activeReceivers = configuredReceivers;
        for (ReceiverEntry entry: activeReceivers) {
            for (IntentFilter filter: entry.filters) {
                registerReceiver(entry.receiver, filter);
            }
        }
    }

    private void unregisterAllReceivers() {
        for (ReceiverEntry entry: activeReceivers) {
            unregisterReceiver(entry.receiver);
        }
        activeReceivers.clear();
    }

    /**
     * The service counts as enabled only once StateManager reports the EULA as accepted.
     */
    public boolean isEnabled() {
        return StateManager.getInstance(this).isEulaAccepted();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start commands.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public MMSSystemBroadcastListencerService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification();
        // Receivers are loaded here but registered only in onStartCommand.
        configuredReceivers = new ReceiverConfigReader().getReceivers(this);
    }

    @Override
    public void onDestroy() {
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "onDestroy");
        }
        // Unregisters only what is currently active, then drops both lists and resets the mode, so
        // no registration state outlives the service instance.
        for (ReceiverEntry entry: activeReceivers) {
            unregisterReceiver(entry.receiver);
        }
        registeredMode = REGISTERED_MODE.NONE;
        activeReceivers = null;
        configuredReceivers = null;

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the notification posted under the sticky id in startForegroundNotification.
        mNotificationManager.cancel(getResources().getInteger(ResourceIds.IntegerRes.stcky_ntf_id));
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before any early return, so a request made with startForegroundService is always
        // answered by startForeground, even when the service then stops itself.
        startForegroundNotification();
        boolean brandingDone = StateManager.getInstance(this).isDynamicBrandingDone();
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "onStartCommand called");
        }

        // Example: EULA accepted and branding done with forced registration off gives ALL.
        // Branding not done with forced registration on gives UNBLOCKED. EULA not accepted with
        // branding done gives the stop branch.
        if (isEnabled() && isRegistrationComplete() && brandingDone) {
            // The mode check keeps a repeated start command from registering the same receivers
            // again.
            if(REGISTERED_MODE.ALL != registeredMode) {
                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "Registering all receivers");
                }
                // Drops the subset registered in UNBLOCKED mode before registering the full list.
                unregisterAllReceivers();
                registerAllReceivers();
                registeredMode = REGISTERED_MODE.ALL;
            }
        } else if(shouldWaitForReferrer(brandingDone)) {
            if(REGISTERED_MODE.UNBLOCKED != registeredMode) {
                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "Registering only Unblocked receivers");
                }
                registerReceiversForActions(INSTALL_REFERRER_ACTIONS);
                registeredMode = REGISTERED_MODE.UNBLOCKED;
            }
        } else {
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "STOP SELF");
            }
            // Removing the notification and returning START_NOT_STICKY keeps the system from
            // restarting the service in this state.
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        // A forwarded start request is handled only when one of the first two branches kept the
        // service running.
        Intent startServiceIntent = buildStartServiceIntent(intent);
        if (startServiceIntent != null) {
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "Starting service");
            }
            startService(startServiceIntent);
        }

        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent, for which buildStartServiceIntent
        // returns null.
        return START_STICKY;
    }
}
