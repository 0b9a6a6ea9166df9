package com.zenrivio.share.manager;

import android.content.Context;
import android.content.Intent;

/**
 * Opens the share chooser: the subject and body go to the app the user picks.
 */
public final class ShareDialogHelper {

    private ShareDialogHelper() {
    }

    /**
     * Shows the chooser titled with title; summary, tip and content describe the share, and
     * trigger names where it was started. The last four arguments are optional (null).
     */
    public static void showShareDialog(Context context, String title, String summary, String tip, String content,
            String subject, String body, String trigger, Object icon, Object listener, Object extra1, Object extra2) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, subject);
        send.putExtra(Intent.EXTRA_TEXT, body);
        send.putExtra("trigger", trigger);
        Intent chooser = Intent.createChooser(send, title);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
