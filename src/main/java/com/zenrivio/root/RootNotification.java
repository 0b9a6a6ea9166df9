/*
 * Shows a tray notification saying the device is rooted. When the tray reports event 0 for this
 * notification, it sets RootDetector's cancel flag so later detection runs stay silent. show
 * creates and starts the notification, updateState builds and posts the tray entry with weakSelf
 * as its callback, and isConditionMet removes the entry.
 */
package com.zenrivio.root;

import android.content.Context;

import com.zenrivio.notificationtray.DefaultNotificationContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.TrayNotification;
import com.zenrivio.notificationtray.notifications.BaseNotification;
import com.zenrivio.resources.ResourceIds;

public class RootNotification extends BaseNotification {

    private Context context3 = null;
    
    protected RootNotification(Context context) {
        super(context, ResourceIds.IntegerRes.vsm_ntf_id_root_detect);

        context3 = context;
    }
    
    public static void show(Context context) {
        RootNotification ntf = new RootNotification(context);
        ntf.start();
    }

    @Override
    public void onNotificationChanged(int event, int notificationId) {

        // Only event 0 for this notification's own id is handled; other events and ids are
        // ignored.
        if(event == 0 && this.notificationId == notificationId) {

            shown = false;
            licensed = true;

            RootDetector.getInstance(context3).setRootCanceled(true);
        }

    }

    @Override
    protected boolean updateState(boolean initiative) {
        CharSequence wtitle = context3.getResources().getText(ResourceIds.StringRes.vsm_rooted_notify_title);
        CharSequence wmsg = context3.getResources().getText(ResourceIds.StringRes.vsm_rooted_notify_message);

        TrayNotification notice = new TrayNotification();
        // The message id comes from the same resource integer that isConditionMet cancels, so both
        // refer to one tray entry.
        notice.messageId = context3.getResources().getInteger(ResourceIds.IntegerRes.vsm_ntf_id_root_detect);
        notice.priority = context3.getResources().getInteger(ResourceIds.IntegerRes.vsm_ntf_priority_root_detect);
        notice.flags = 1;
        notice.flags |= 4;

        notice.tickerText = wmsg;
        notice.contentView = new DefaultNotificationContent(ResourceIds.DrawableRes.icon_device_rooted, wtitle, wmsg);

        NotificationTray.getInstance(context3).showWithCallback(notice, weakSelf);
        return true;
    }

    @Override
    protected boolean isConditionMet() {
        // Removes the root notification from the tray
        NotificationTray.getInstance(context3).cancel2(context3.getResources().getInteger(ResourceIds.IntegerRes.vsm_ntf_id_root_detect));
        return true;
    }

}
