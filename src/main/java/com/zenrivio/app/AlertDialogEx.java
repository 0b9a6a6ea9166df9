package com.zenrivio.app;

import android.content.Context;

/**
 * An alert is shown as the app's dialog; its builder is AppDialog.DialogBuilder.
 */
public class AlertDialogEx extends AppDialog {

    public AlertDialogEx(Context context) {
        super(context);
    }

    public static class DialogBuilder extends AppDialog.DialogBuilder {
        public DialogBuilder(Context context) {
            super(context);
        }
    }
}
