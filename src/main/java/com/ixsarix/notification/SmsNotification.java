package com.ixsarix.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.Manifest;
import android.content.pm.PackageManager;

import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

import com.zenrivio.notificationtray.DefaultNotificationContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.TrayNotification;
import com.zenrivio.resources.ResourceIds;

/**
 * Asks for the text-message permission while SMS works on the device but the app may not receive texts, so SMS commands cannot reach it.
 */
public final class SmsNotification extends WsNotification {

    private SmsNotification(Context context) {
        super(context, ResourceIds.IntegerRes.ws_ntf_sms_id, "ws");
    }

    public static void start(Context context) {
        new SmsNotification(context).start();
    }

    @Override
    protected boolean isActive() {
        return CommonPhoneUtils.isSmsSupported(context)
                && context.checkSelfPermission(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED && super.isActive();
    }

    @Override
    protected boolean updateState(boolean merge) {
        TrayNotification n = new TrayNotification();
        n.messageId = context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_sms_id);
        n.priority = context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_sms_prior);
        n.flags = (merge ? 4 : 0) | 1;
        n.tickerText = context.getText(ResourceIds.StringRes.ws_ntf_sms_title);
        n.contentView = new DefaultNotificationContent(ResourceIds.DrawableRes.ic_sms, n.tickerText,
                context.getText(ResourceIds.StringRes.ws_ntf_sms_summary));
        n.contentIntent = PendingIntent.getActivity(context, 0, QuaveVexIntents.SHOW_MISSING_DEVICE_ACTIVITY.getIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationTray.getInstance(context).showWithCallback(n, weakSelf);
        return true;
    }

    @Override
    protected boolean isConditionMet() {
        NotificationTray.getInstance(context).cancel2(notificationId);
        return true;
    }
}
