package com.zenrivio.app;

import android.content.Context;

/**
 * A popup is shown as the app's dialog; its builders are AppDialog.DialogBuilder.
 */
public class PopupDialog extends AppDialog {

    public PopupDialog(Context context) {
        super(context);
    }

    public static class Builder extends AppDialog.DialogBuilder {
        public Builder(Context context) {
            super(context);
        }
    }

    public static class DialogBuilder extends AppDialog.DialogBuilder {
        public DialogBuilder(Context context) {
            super(context);
        }
    }
}
