package com.zenrivio.assistant.ui;

import android.content.Context;

import com.zenrivio.resources.R;

/**
 * The assistant's panel asking for the system settings permission (VIEW_NAME_SYSTEM_SETTING_PERMISSION), which the battery optimize needs to change the brightness and timeout: "Allow" opens the system screen that lets the app modify system settings.
 */
public class SystemSettingsWindow extends StoragePermissionWindow {
    public SystemSettingsWindow(Context context) {
        super(context);
    }

    @Override
    protected int permissionName() {
        return R.string.permission_modify_system_settings;
    }

    @Override
    protected String settingsAction() {
        return "android.settings.action.MANAGE_WRITE_SETTINGS";
    }
}
