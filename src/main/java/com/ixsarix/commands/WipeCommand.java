package com.ixsarix.commands;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.commands.Commands;

/**
 * wipe: erases the device through the device administrator. frt=1 (RESET) also erases the
 * external storage. Without an active administrator nothing is erased. With wbf=1 and backup before
 * wipe turned on, the scheduler's BackupBeforeWipeTask backs the data up first and then wipes.
 */
public class WipeCommand extends WSBaseCommand {

    public WipeCommand(Context context) {
        super(context, Commands.WIPE.toString());
    }

    @Override
    public void execute() {
        AppConfigStore store = AppConfigStore.getInstance(context);
        if ("1".equals(getValue("wbf")) && store.isBackUpBeforeWipeEnabled()) {
            store.setFlag("IS_FACTORY_RESET", "1".equals(getValue("frt")));
            context.startService(QuaveVexIntents.BACKUP_BEFORE_WIPE_TASK.getIntent(context));
            return;
        }
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm != null && dpm.isAdminActive(new ComponentName(context, "com.quavevex.suite.core.WSDeviceReceiver"))) {
            dpm.wipeData("1".equals(getValue("frt")) ? DevicePolicyManager.WIPE_EXTERNAL_STORAGE : 0);
        }
    }
}
