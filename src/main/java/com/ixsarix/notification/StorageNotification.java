package com.ixsarix.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import com.zenrivio.resources.ResourceIds;

/**
 * Warns while less than a tenth of the internal storage is free: backups and snapshots need room.
 */
public final class StorageNotification extends TrayWsNotification {

    private StorageNotification(Context context) {
        super(context, ResourceIds.IntegerRes.ws_ntf_storage_id, ResourceIds.IntegerRes.ws_ntf_storage_prior,
                ResourceIds.StringRes.ws_ntf_storage_title, ResourceIds.StringRes.ws_ntf_storage_summary,
                ResourceIds.DrawableRes.ic_storage);
    }

    public static void start(Context context) {
        new StorageNotification(context).start();
    }

    @Override
    protected boolean holds() {
        return Environment.getDataDirectory().getUsableSpace() * 10 < Environment.getDataDirectory().getTotalSpace();
    }

    @Override
    protected Intent getTapIntent() {
        return new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
    }
}
