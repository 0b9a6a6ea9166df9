/*
 * Posts an upsell notification whose body text depends on trial state, free-unlimited config and
 * licence count. isActive applies a chain of gates: user registration, upsell suppression,
 * subscription type or the uptrade config, the upsell manager's action-consumed state, and the
 * no-ad monetization flag. Each time the chain reaches the manager, it also asks the manager to
 * schedule the first upsell. Licence changes and UpsellNotificationManager observer callbacks all
 * schedule a refresh. Trial start and end toggle a local override on the consumed check.
 * updateState skips posting while an event-based notification is showing.
 */
package com.ixsarix.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.product.ProductInfo;
import com.zenrivio.license.Component;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.notificationtray.DefaultNotificationContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.TrayNotification;
import com.zenrivio.notificationtray.notifications.BaseNotification;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.notification.upsellNotificationHelper.UpsellNotificationManager;
import com.ixsarix.notification.upsellNotificationHelper.UpsellNotificationObserver;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringFormatter;

public class UpsellNotification extends BaseNotification implements Component, UpsellNotificationObserver {

    /**
     * Picks the trial countdown wording in updateState; it starts false, so the licence-based
     * wording is used.
     */
    private boolean isTrial = false;
    /**
     * Ordered as several days, one day, today, expired; passed as a whole to
     * StringFormatter.formatDaysLeft.
     */
    private static final int[] trialExpiryMessageIds = new int[] {
            ResourceIds.StringRes.ws_acenter_warning_expiry_sub_trial_days,
            ResourceIds.StringRes.ws_acenter_warning_expiry_sub_trial_1day,
            ResourceIds.StringRes.ws_acenter_warning_expiry_sub_trial_today,
            ResourceIds.StringRes.ws_acenter_warning_expiry_sub_trial_expired,
    };
    /**
     * Set by onTrialStarted and cleared by onTrialEnded and isConditionMet; while true, isActive
     * ignores the manager's isActionConsumed.
     */
    private boolean upsellActionConsumed = false;
    /**
     * Passed to the formatter both as the count and, through daysLeft < 0, as the expired flag.
     */
    private long daysLeft = 0;

    private UpsellNotification(Context context) {
        super(context, ResourceIds.IntegerRes.ws_ntf_buy_id);
    }

    public static void checkAndShow(Context context) {
        if (ConfigManager.getInstance(context).getBooleanConfig(ConfigManager.Configuration.PAYMENT_ENABLED)) {
            new UpsellNotification(context).start();
        }
    }

    @Override
    protected boolean isActive() {
        // check for user registration
        if (!PreferenceUtils.getBoolean(context, "user_registered")) {
            return false;
        }

        if (ConfigManager.getInstance(context).isUpsellSuppressed()) {
            return false;
        }

        ComponentRegistrar registrar = new ComponentRegistrar(context);
        // A subscription type of 2 sets isOnTrial. When it is false, the uptrade config flag alone
        // decides whether the check goes on.
        boolean isOnTrial = 2 == registrar.getSubscriptionType();
        // check the license status
        if (!isOnTrial &&
                !ConfigManager.getInstance(context).getBooleanConfig(ConfigManager.Configuration.ENABLE_UPTRADE_IN_ACTIVE_SUBSCRIPTION)) {
            return false;
        } else {
            UpsellNotificationManager notificationManager = UpsellNotificationManager.getInstance(context);
            // A side effect of the check: it runs on every isActive call that gets past the
            // licence gate.
            notificationManager.scheduleFirstUpsellNotification();
            // Example: override false and manager reports consumed gives false; override true
            // gives the no-ad check and then super.isActive.
            if (upsellActionConsumed || (!notificationManager.isActionConsumed())) {
                return AppConfigStore.getInstance(context).isMonetizationNoAdNotification() ? false : super
                        .isActive();
            }
        }

        return false;
    }

    @Override
    public void onNotificationChanged(int type, int messageId) {
        super.onNotificationChanged(type, messageId);
        // When a type-0 event arrives for this notification's own id, licence callbacks stop. The
        // manager observer stays registered until unregister.
        if (0 == type && notificationId == messageId) {
            new ComponentRegistrar(context).unregister(this);
        }
    }

    @Override
    protected boolean updateState(boolean merge) {
        boolean result = false;

        String productName = ProductInfo.getString(context, "product_name");
        //don't show this notification if any other(event based notification) is getting shown.
        if (!EventBasedNotification.isEventNotificationShowing(context)) {
            String message;
            if (isTrial) {
                message = StringFormatter.formatDaysLeft(context, trialExpiryMessageIds, daysLeft < 0, daysLeft);
            } else {
                // getTotalLicenses yields a String, and a null or non-numeric value makes parseInt
                // throw.
                int noOfLicences = Integer.parseInt(StateManager.getInstance(context).getTotalLicenses());
                // Free-unlimited wins over licence count. For example, 3 licences gives the
                // multi-licence text with "3", and 1 licence gives the single-licence text with
                // the product name.
                if (ConfigManager.getInstance(context).getBooleanConfig(ConfigManager.Configuration.IS_FREE_UNLIMITED_PRODUCT)) {
                    message = StringFormatter.format(context.getString((ResourceIds.StringRes.ws_acenter_warning_expiry_sub_unlimited_free)),
                            new String[] {productName});
                } else if (noOfLicences > 1) {
                    message = StringFormatter.format(context.getString((ResourceIds.StringRes.ws_acenter_warning_expiry_sub_multi_license)),
                                                new String[] {noOfLicences + ""});
                } else {
                    message = StringFormatter.format(context.getString((ResourceIds.StringRes.ws_acenter_warning_expiry_sub)), new String[] {productName});
                }
            }
            String title = context.getString((ResourceIds.StringRes.ws_upsell_android_notification));
            // Ticker text comes from the manager, while the title and body come from resources.
            String tickerText = UpsellNotificationManager.getInstance(context).getNotificationText();

            TrayNotification n = new TrayNotification();
            n.messageId = context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_buy_id);
            n.priority = context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_buy_prior);
            // Evaluates to 7 when merging and to 3 otherwise.
            n.flags = (merge ? 4 : 0) | 3;
            n.tickerText = tickerText;
            n.contentText = title;
            n.contentView =
                    new DefaultNotificationContent(ResourceIds.DrawableRes.ws_trial_free, title, message);
            Intent intent = CommonPhoneUtils.getUpgradeIntent(context);
            // Marks the upgrade launch with upsell_initiated_event=true.
            intent.putExtra("upsell_initiated_event",true);
            n.contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationTray.getInstance(context).showWithCallback(n, weakSelf);
            result = true;
        }
        return result;
    }

    @Override
    protected boolean isConditionMet() {
        // Clears the trial override before cancelling, so a later isActive consults the manager's
        // consumed state again.
        upsellActionConsumed = false;
        NotificationTray.getInstance(context).cancel2(context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_buy_id));
        //result will always be true
        return true;
    }

    @Override
    protected void register() {
        super.register();
        new ComponentRegistrar(context).register(this);
        // Paired with removeNotificationObserver in unregister, so the manager does not keep
        // calling a stopped instance.
        UpsellNotificationManager.getInstance(context).addNotificationObserver(this);
    }

    @Override
    protected void unregister() {
        super.unregister();
        new ComponentRegistrar(context).unregister(this);
        UpsellNotificationManager.getInstance(context).removeNotificationObserver(this);
    }

    /** The upsell came due (the manager shows its bar): the notification follows it. */
    @Override
    public void onUpsellUpdated() {
        scheduleRefresh(false, false);
    }

    @Override
    public void onTrialStarted() {
        // Lets isActive pass even when the manager reports the action consumed.
        upsellActionConsumed = true;
        scheduleRefresh(false, false);
    }

    @Override
    public void onTrialEnded() {
        // Restores the manager's consumed state as the deciding check.
        upsellActionConsumed = false;
        scheduleRefresh(false,false);
    }

    @Override
    public void onLicenseChanged() {
        // A licence change can flip the subscription-type gate in isActive, so a refresh is
        // scheduled.
        scheduleRefresh(false, false);
    }
}
