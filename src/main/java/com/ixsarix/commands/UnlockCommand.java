package com.ixsarix.commands;

import android.content.ComponentName;
import android.content.Context;

import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.dataStorage.AppConfigStore;
import com.zenrivio.commands.Commands;

/** ulk: takes the lock screen away and clears the lock state. */
public class UnlockCommand extends WSBaseCommand {

    public UnlockCommand(Context context) {
        super(context, Commands.ULK.toString());
    }

    /** The device is no longer locked: the lock screen state is cleared. */
    public void clearLockState() {
        CommonPhoneUtils.setLockScreenActive(context, false);
        CommonPhoneUtils.setUnlockedState(context, true);
        AppConfigStore.getInstance(context).setStoredLockCommand("");
    }

    @Override
    public void execute() {
        context.startService(QuaveVexIntents.UNLOCK.getIntent(context)
                .setComponent(new ComponentName(context, "com.ixsarix.core.services.LockPhoneService")));
        clearLockState();
    }
}
