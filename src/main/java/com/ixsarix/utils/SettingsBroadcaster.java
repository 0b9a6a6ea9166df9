package com.ixsarix.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

public class SettingsBroadcaster {
    public static void broadcastSettings(Context context) {
        if (ConfigManager.getInstance(context).getBooleanConfig(ConfigManager.Configuration.UPA_ENABLED)) {
            int deviceVersion = CommonPhoneUtils.getCompatibilityVersion(context);

            if ((deviceVersion != -1) && (deviceVersion == 0)) {
                StateManager state = StateManager.getInstance(context);

                // Writing Pin
                Intent intent = QuaveVexIntents.fromString(QuaveVexIntents.CHANGED_SETTINGS_VER_1.toString()).getIntent(
                        context);
                intent.setData(Uri.parse("pin:" + state.getUserPin()));

                context.sendBroadcast(intent);

                // Writing Master-Pin
                intent =
                        QuaveVexIntents.fromString(QuaveVexIntents.CHANGED_SETTINGS_VER_1.toString())
                                .getIntent(context);

                intent.setData(Uri.parse("spin:" + state.getMasterPin()));

                context.sendBroadcast(intent);

                // Writing Buddy
                intent =
                        QuaveVexIntents.fromString(QuaveVexIntents.CHANGED_SETTINGS_VER_1.toString())
                                .getIntent(context);

                intent.setData(Uri.parse("bl:list"));
                intent.putExtra("BL", state.getBuddyNames(false, false));

                context.sendBroadcast(intent);
            }
        }
    }

    public static boolean isUninstallListener(String name) {
        return (name.indexOf("com.quavevex.uninstall_listener") != -1);
    }
}
