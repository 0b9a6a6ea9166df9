package com.intel.messaging.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Map;

/**
 * Gives the action that a promotion's button id stands for. The one action there is opens the
 * store link handed in under KEY_PLAYSTORE_URL.
 */
public final class ActionFactory {

    private ActionFactory() {
    }

    public static IAction getActionHandler(int actionId, final Context context) {
        return new IAction() {
            private Map<String, String> metaData;

            @Override
            public void setActionMetaData(Map<String, String> metaData) {
                this.metaData = metaData;
            }

            @Override
            public void performAction() {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(metaData.get("KEY_PLAYSTORE_URL")));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        };
    }
}
