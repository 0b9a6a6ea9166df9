package com.ixsarix.backup;

import android.content.Context;

import com.ixsarix.activities.BackupProgressListener;

/**
 * The backup of one kind of data read from its provider (contacts, text messages, call logs). Each
 * record goes out as a line "id TAB payload"; the server answers with the same id.
 */
class DataBackup extends BaseBackup {

    DataBackup(Context context, BackupProgressListener listener, DataTypes type) {
        super(context, listener);
        dataType = type;
    }

    @Override
    public String getItemPayload(int recordId) {
        String payload = pendingItems.get(recordId);
        return payload == null ? null : recordId + "\t" + payload + "\n";
    }

    @Override
    int toLocalId(int remoteId) {
        return remoteId;
    }
}
