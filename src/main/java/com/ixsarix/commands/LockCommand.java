package com.ixsarix.commands;

import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;

import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.dataStorage.AppConfigStore;
import com.zenrivio.commands.Commands;

/** lk: shows the lock screen, with message m, alarm a (1/0), tone st, reason lr and fast alarm fac. */
public class LockCommand extends WSBaseCommand {

    public enum Keys { m, a, lr, st, fac }

    /** Lock reason of a command that came as a text message. */
    private static final String REASON_TEXT_COMMAND = "11";

    public LockCommand(Context context) {
        super(context, Commands.LK.toString());
    }

    @Override
    public void execute() {
        Intent intent = QuaveVexIntents.LOCK.getIntent(context)
                .setComponent(new ComponentName(context, "com.ixsarix.core.services.LockPhoneService"));
        for (Keys key : Keys.values()) {
            intent.putExtra(key.toString(), getValue(key.toString()));
        }
        if (getValue(Keys.a.toString()) == null) {
            intent.putExtra(Keys.a.toString(), "0");
        }
        if (getValue(Keys.lr.toString()) == null && direction == Direction.INCOMING_PLAIN_TEXT) {
            intent.putExtra(Keys.lr.toString(), REASON_TEXT_COMMAND);
        }
        // The lock is in force until an unlock: it is kept, and applied again after a restart.
        AppConfigStore.getInstance(context).setStoredLockCommand(toString());
        context.startService(intent);
    }
}
