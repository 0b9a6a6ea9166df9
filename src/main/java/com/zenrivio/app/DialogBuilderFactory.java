package com.zenrivio.app;

import android.content.Context;

/**
 * The app's dialog builder under the name some screens use: AppDialog.DialogBuilder.
 */
public final class DialogBuilderFactory {

    private DialogBuilderFactory() {
    }

    public static class DialogBuilder extends AppDialog.DialogBuilder {
        public DialogBuilder(Context context) {
            super(context);
        }
    }
}
