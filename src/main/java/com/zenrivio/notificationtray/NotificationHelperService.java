package com.zenrivio.notificationtray;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;

/**
 * Runs what the tray's notifications ask for when tapped or dismissed. Type 0: the ticker was
 * tapped, the app opens. Type 1: the tray with several messages was tapped, the notification
 * centre opens (or the purchase screen). Type 2: the tray was dismissed, its messages are
 * remembered as dismissed. Type 3: one message was tapped: its toast shows, its own intent is
 * sent and the message leaves the tray.
 */
public class NotificationHelperService extends IntentService {
    private static final String TAG = "NotificationHelperService";
    static final String EXTRA_TYPE = "type";
    static final String EXTRA_MESSAGE_ID = "mid";
    static final String EXTRA_INTENT = "intent";
    static final String EXTRA_TOAST = "toast";
    static final String EXTRA_MESSAGE = "message";
    static final String EXTRA_PURCHASE = "purchase";

    public NotificationHelperService() {
        super(TAG);
    }

    /** Builds the pending intent that brings a notification's action to this service. */
    public static class Builder {
        private final Context context;
        private final Intent intent;
        private final int requestCode;

        public Builder(Context context, int type) {
            this(context, type, 0);
        }

        public Builder(Context context, int type, int messageId) {
            this.context = context.getApplicationContext();
            this.requestCode = type * 65536 + messageId;
            intent = new Intent(this.context, NotificationHelperService.class);
            intent.setAction("notificationtray." + type + "." + messageId);
            intent.putExtra(EXTRA_TYPE, type).putExtra(EXTRA_MESSAGE_ID, messageId);
        }

        public Builder setIntent(PendingIntent pendingIntent) {
            intent.putExtra(EXTRA_INTENT, pendingIntent);
            return this;
        }

        public Builder setContentIntent(PendingIntent pendingIntent) {
            return setIntent(pendingIntent);
        }

        public Builder setToast(CharSequence text) {
            intent.putExtra(EXTRA_TOAST, text);
            return this;
        }

        public Builder setMessage(String message) {
            intent.putExtra(EXTRA_MESSAGE, message);
            return this;
        }

        public Builder setPurchaseAction() {
            intent.putExtra(EXTRA_PURCHASE, true);
            return this;
        }

        public PendingIntent build() {
            return PendingIntent.getService(context, requestCode, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        public PendingIntent buildPendingIntent() {
            return build();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final Context context = getApplicationContext();
        NotificationTray tray = NotificationTray.getInstance(context);
        int mid = intent.getIntExtra(EXTRA_MESSAGE_ID, 0);
        final CharSequence toast = intent.getCharSequenceExtra(EXTRA_TOAST);
        if (toast == null && intent.getStringExtra(EXTRA_MESSAGE) != null) {
            showToast(context, intent.getStringExtra(EXTRA_MESSAGE));
        } else if (toast != null) {
            showToast(context, toast);
        }
        switch (intent.getIntExtra(EXTRA_TYPE, -1)) {
            case 0:
            case 1:
                Intent open = intent.getBooleanExtra(EXTRA_PURCHASE, false) || intent.getIntExtra(EXTRA_TYPE, -1) == 0
                        ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                        : new Intent().setClassName(context, "com.zenrivio.app.NotificationsActivity");
                if (open != null) {
                    open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(open);
                    } catch (RuntimeException e) {
                        Log2.warn(TAG, "open", e);
                    }
                }
                break;
            case 2:
                for (TrayNotification n : tray.getAllNotifications()) {
                    tray.cancelNotification(n.messageId, true);
                }
                break;
            case 3:
                PendingIntent target = intent.getParcelableExtra(EXTRA_INTENT);
                if (target != null) {
                    try {
                        target.send();
                    } catch (PendingIntent.CanceledException e) {
                        Log2.warn(TAG, "send", e);
                    }
                }
                tray.cancel2(mid);
                break;
            default:
                break;
        }
    }

    private static void showToast(final Context context, final CharSequence text) {
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
