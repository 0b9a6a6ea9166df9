/*
 * Preference storage named "reg.cfg" that holds two long bit masks of PermissionConfig values, one
 * for required and one for optional permissions. The static getters reach the stored file through
 * StorageManagerDelegate rather than through an instance.
 */
package com.zenrivio.registration.storage;

import android.content.Context;

import com.zenrivio.android.settings.PreferenceSettings;
import com.zenrivio.android.settings.StorageManagerDelegate;

final class RegPermissionStore extends PreferenceSettings {

    /**
     * Equals 0x08 | 0x01 = 0x09, meaning contacts and phone.
     */
    public static final long defaultOptionalPermissions = PermissionConfig.E_ReadContact.getValue() | PermissionConfig.E_ReadPhone.getValue();

    public RegPermissionStore(Context context) {
        super(context, "reg.cfg");
    }

    public static long getRequiredPermissions(Context context) {
        StorageManagerDelegate mgrDelegate = new StorageManagerDelegate(context);
        PreferenceSettings pref = (PreferenceSettings) mgrDelegate.getStorage("reg.cfg");
        // A default of 0 means no entry is required until a mask has been written.
        return pref.getLong("reg_required_permissions", 0L);
    }

    public static long getOptionalPermissions(Context context) {
        StorageManagerDelegate mgrDelegate = new StorageManagerDelegate(context);
        PreferenceSettings pref = (PreferenceSettings) mgrDelegate.getStorage("reg.cfg");
        return pref.getLong("reg_optional_permissions", defaultOptionalPermissions);
    }

}
