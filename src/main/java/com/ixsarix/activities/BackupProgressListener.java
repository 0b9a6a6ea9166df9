package com.ixsarix.activities;

import com.ixsarix.backup.DataTypes;

/**
 * Told by the backup and restore tasks how a data type's run goes, to show it on a screen's rows.
 */
public interface BackupProgressListener {

    /** The state of the type changed: its row is shown again. */
    void refreshRow(DataTypes types);

    /** The run of the type reached progress of max. */
    void updateProgress(DataTypes types, int progress, int max);

    void onCountUpdated(int first, int second, int third);

    void refreshRowForItem(int itemId);
}
