/*
 * Preference-backed "report.analytics" storage that, on upgrade, fills in the analytics switch
 * from an older config store before the base upgrade runs.
 */
package com.zenrivio.report.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.PreferenceSettings;
import com.zenrivio.android.settings.StorageManagerDelegate;

final class LegacyConfigMigrator extends PreferenceSettings {

    public LegacyConfigMigrator(Context context) {
        super(context, "report.analytics");
    }

    private final void migrateLegacyConfig() {
        // Runs only while analytics_enabled is unset, so a value already stored is never
        // overwritten.
        if (!this.contains("analytics_enabled")) {
            final Context context = this.getContext();
            final EditableStorage appConfig = (EditableStorage)new StorageManagerDelegate(context).getStorage("legacy.config_manager");
            final EditableStorage.Editor editor = this.getEditor();
            // The legacy key counts only when it holds a non-empty string, and then its boolean
            // value is inverted, so a stored true turns analytics off. With no legacy value
            // nothing is put, though commit still runs.
            if (!TextUtils.isEmpty(appConfig.getString("FORECEFULLY_DISABLE_GOOGLE_ANALYTICS", null))) {
                editor.putBoolean("analytics_enabled", !appConfig.getBoolean("FORECEFULLY_DISABLE_GOOGLE_ANALYTICS", !AnalyticsDefaults.ENABLED));
            }

            editor.commit();
        }
    }

    @Override
    public void upgrade(final int oldVersion, final int newVersion) {
        this.migrateLegacyConfig();
        super.upgrade(oldVersion, newVersion);
    }
}
