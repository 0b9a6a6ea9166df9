/*
 * Posts a tray reminder that asks the user to set up security questions. The reminder is only
 * considered active when the inherited checks pass, the security-question feature is enabled in
 * config, and no questions are stored yet. checkAndShow builds an instance and calls start; the
 * class then supplies the inherited hooks isActive, updateState, isConditionMet, register and
 * unregister. While registered, it listens to the "QuaveVexAppConfig" preferences, and a change to
 * "SECURITY_QUESTIONS" schedules a refresh so that isActive is checked again.
 */
package com.ixsarix.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zenrivio.notificationtray.DefaultNotificationContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.TrayNotification;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.QuaveVexIntents;

public class SecurityQuestionReminder extends WsNotification implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Private, so instances come only from checkAndShow; passes the reminder's id resource and the
     * product key "ws" up to WsNotification.
     */
    private SecurityQuestionReminder(Context context) {
        super(context, ResourceIds.IntegerRes.ws_ntf_security_question_reminder, "ws");
    }

    public static void checkAndShow(Context context) {
        new SecurityQuestionReminder(context).start();
    }

    @Override
    protected boolean isActive() {
        // All three must hold: the inherited checks (including user_registered from
        // WsNotification), the config flag, and no saved questions. TextUtils.isEmpty counts both
        // null and "" as not set.
        return super.isActive() && ConfigManager.getInstance(context).getBooleanConfig(ConfigManager.Configuration.SECURITY_QUESTION_ENABLED) && TextUtils
                .isEmpty(StateManager.getInstance(context).getSecurityQuestions());
    }

    @Override
    protected boolean updateState(boolean merge) {
        TrayNotification n = new TrayNotification();
        n.messageId = context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_security_question_reminder);
        n.priority = context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_security_question_reminder_prior);
        // Gives 5 when merging and 1 otherwise; bit 1 is always set.
        n.flags = (merge ? 4 : 0) | 1;
        n.tickerText = context.getText(ResourceIds.StringRes.ws_set_security_question);
        n.contentView = new DefaultNotificationContent(ResourceIds.DrawableRes.ws_security_questions, context.getText(ResourceIds.StringRes.ws_set_security_question),
                context.getText(ResourceIds.StringRes.ws_set_security_question_sub));
        // The launch intent carries VISITED_FROM="notification". With request code 0 and
        // FLAG_UPDATE_CURRENT, a matching existing PendingIntent gets its extras replaced rather
        // than a second one being created.
        n.contentIntent = PendingIntent
                .getActivity(context, 0, QuaveVexIntents.SHOW_SECURITY_QUESTION_ACTIVITY.getIntent(context)
                        .putExtra("VISITED_FROM", "notification"),
                        PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationTray.getInstance(context).showWithCallback(n, weakSelf);
        return true;
    }

    @Override
    protected boolean isConditionMet() {
        // Cancels the tray entry by the same id that updateState posts under, then reports true
        // unconditionally.
        NotificationTray.getInstance(context)
                .cancel2(context.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_security_question_reminder));
        return true;
    }

    @Override
    protected void register() {
        super.register();
        // unregister must name this same preferences file, or this listener stays attached after
        // unregister.
        SharedPreferences prefs = context.getSharedPreferences("QuaveVexAppConfig", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void unregister() {
        super.unregister();
        SharedPreferences prefs = context.getSharedPreferences("QuaveVexAppConfig", Context.MODE_PRIVATE);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only the questions key prompts a refresh; changes to other keys in the file are ignored.
        if (key.equals("SECURITY_QUESTIONS")) {
            scheduleRefresh(false, false);
        }
    }

}
