package com.zenrivio.notificationtray.notifications;

import android.content.Context;
import android.content.res.Resources;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.TrayNotification;
import com.zenrivio.utils.LocaleChangedManager;
import com.zenrivio.utils.LocaleObserver;
import com.zenrivio.wsstorage.ConfigManager;

import java.lang.ref.WeakReference;

/**
 * This abstract class can be extended by Notifications that might not implement FeatureChecker.
 *
 */
public abstract class BaseNotification implements NotificationCallback,
        LocaleObserver {
    protected final Context context;
    protected WeakReference<NotificationCallback> weakSelf;
    protected boolean shown = false;
    protected int notificationId = -1;
    protected boolean licensed = false;//indicates if the notification is cancelled by user.
                                            //set to true if user cancels the notification.
                                            //set to false if new notification is received for
                                            //the notification id

    /**
     * Creates new instance of the notification
     *
     * @param context the context to be used
     */
    public BaseNotification(final Context context, int notificationId) {
        // Keeping the application context stops this object from holding an activity alive.
        this.context = context.getApplicationContext();
        weakSelf = new WeakReference<NotificationCallback>(this);

        try {
            // The id passed in may be an integer resource id. When it resolves, the resource value
            // becomes the id. Otherwise the argument itself is used as the id.
            notificationId = this.context.getResources().getInteger(notificationId);
        } catch (Resources.NotFoundException ex) {}
        this.notificationId = notificationId;

        // This uses the resolved id, because the parameter was reassigned above.
        licensed = NotificationTray.getInstance(context).isUserCancelled(notificationId);
    }

    /**
     * Method to check if the condition for this notification is true. Not including license check.
     *
     * @return True if condition is met.
     */
    protected abstract boolean isConditionMet();

    /**
     * Method to update state ( show/hide notification) info based on the condition.
     *
     * @param overrideControls
     * @return
     */
    protected abstract boolean updateState(final boolean overrideControls);

    /**
     * @return Boolean
     */
    protected boolean isActive() {
        boolean isActive = true;

        int shownThreshold = ConfigManager.getInstance(context).getIntegerConfig(
                ConfigManager.Configuration.MIN_HIGH_PRIORITY_NOTIFICATION_LEVEL);

        TrayNotification weaponCallback = NotificationTray.getInstance(context).getNotification(notificationId);

        // Inactive only when the flag is set and the tray has no entry for this id at or above the
        // configured threshold. For example, with threshold 3, a stored priority of 5 keeps it
        // active even after a cancel.
        if (!(weaponCallback != null && shownThreshold <= weaponCallback.priority) && licensed)
            isActive = false;

        return isActive;
    }

    /**
     * Method to trigger refresh when locale id changed.
     */
    @Override
    public void onLocaleChanged() {
        scheduleRefresh(true, true);
    }

    /**
     * Method to update active status of the notification.
     *
     * @param operation the operation code, 0 when the notification was removed
     * @param id        the notification's id.
     */
    @Override
    public void onNotificationChanged(int operation, int id) {
        // Operation 0 is a removal of this id. It is recorded as a user cancel, which later stops
        // start and onLicenseChanged from refreshing.
        if ((operation == 0) && (notificationId == id)) {
            shown = false;
            licensed = true;
        }
    }

    /**
     * Method to schedule refresh of activation status, logging and show/hide
     * alert viewer
     *
     * @param overrideControls
     *            boolean, If current icon is shown/hidden should be modified or
     *            not.
     */
    protected void scheduleRefresh(final boolean forceCheck, final boolean overrideControls) {
        TaskExecutor.execute(new Runnable() {
            /**
             * Runs refresh operation.
             */
            @Override
            public void run() {
                // Refreshes run on executor threads. Locking on the instance keeps two refreshes
                // from interleaving their updates to shown.
                synchronized (BaseNotification.this) {
                    refresh(forceCheck, overrideControls);
                }
            }
        });
    }

    /**
     * Refresh by checking if licensed and pass or fail the threat criteria
     *
     * @param overrideControls
     *            boolean, If current icon is shown/hidden should be modified or
     *            not.
     */
    private void refresh(final boolean forceCheck, final boolean overrideControls) {
        // On a forced check, a shown notification whose condition still holds is marked not shown.
        // The active branch below then posts it again through updateState.
        if (forceCheck && shown) {
            boolean result = isConditionMet();
            shown = !result;
        }

        if (isActive()) {
            if (!shown) {
                boolean result = updateState(overrideControls);
                shown = result;
            }
        } else {
            if (shown) {
                boolean result = isConditionMet();
                shown = !result;
            }
        }
    }

    /**
     * Method to register for required callbacks
     */
    protected void register() {
        LocaleChangedManager mgr = LocaleChangedManager
                .getInstance(context);
        mgr.addObserver(this);
    }

    /**
     * Method to unregister from required callbacks
     */
    protected void unregister() {
        LocaleChangedManager mgr = LocaleChangedManager
                .getInstance(context);
        mgr.removeObserver(this);

    }

    @Override
	protected void finalize() throws Throwable {
		stop();
		super.finalize();
	}

    /**
     * Method to start monitoring notification changes for each icon
     */
    public void start() {
        register();
        // The initial refresh is skipped for a notification the user cancelled, but the callbacks
        // are still registered.
        if (!licensed)
            scheduleRefresh(false, true);
    }

    /**
     * Method to stop monitoring notification changes for each icon
     */
    public void stop() {
        unregister();
        if (shown)
            shown = !isConditionMet();
    }
}
