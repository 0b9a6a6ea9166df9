/*
 * Preference-backed storage named "report.facebook" that, on upgrade, copies the Facebook app id
 * and enabled flag from the "legacy.config_manager" storage into its own "fb_id" and "fb_enabled"
 * keys before letting the base class finish the upgrade. Migration happens only when no "fb_id" is
 * stored yet and the legacy app id is non-empty.
 */
package com.zenrivio.report.facebook;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.PreferenceSettings;
import com.zenrivio.android.settings.StorageManagerDelegate;

/**
 * The storage for Facebook
 */
final class FacebookStorage extends PreferenceSettings {

    public FacebookStorage(Context context) {
        super(context, "report.facebook");
    }

    private final void migrateLegacyConfig() {
        // An existing "fb_id" is kept, so legacy values never overwrite it.
        if (contains("fb_id")) {
            return;
        }

        StorageManagerDelegate storageManager = new StorageManagerDelegate(getContext());
        EditableStorage leagcyConfigStorage = (EditableStorage) storageManager
                .getStorage("legacy.config_manager");

        String fbAppId = leagcyConfigStorage.getString(
                "APP_ID_ON_FB", null);
        if (TextUtils.isEmpty(fbAppId)) {
            return;
        }

        EditableStorage.Editor editor = getEditor();
        editor.putString("fb_id", fbAppId);
        // The enabled flag comes from the legacy install-event setting, falling back to
        // FacebookDefaults.enabled when that is absent.
        editor.putBoolean(
                "fb_enabled",
                leagcyConfigStorage.getBoolean("LOG_INSTALL_EVENT_TO_FB",
                        FacebookDefaults.enabled));
        editor.commit();
    }

    @Override
    public void upgrade(int oldVersion, int newVersion) {
        migrateLegacyConfig();
        super.upgrade(oldVersion, newVersion);
    }
}
