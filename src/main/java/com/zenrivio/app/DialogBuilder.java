package com.zenrivio.app;

import android.content.Context;

/**
 * The app's dialog builder under the name some screens use: AppDialog.DialogBuilder.
 */
public final class DialogBuilder {

    private DialogBuilder() {
    }

    public static class Builder extends AppDialog.DialogBuilder {
        public Builder(Context context) {
            super(context);
        }
    }
}
