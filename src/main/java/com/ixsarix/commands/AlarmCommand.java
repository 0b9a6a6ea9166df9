package com.ixsarix.commands;

import android.content.Context;

import com.ixsarix.utils.AlarmPlayer;
import com.zenrivio.commands.Commands;
import com.zenrivio.resources.R;

/** al: sounds the alarm, or stops it when a is 0. */
public class AlarmCommand extends WSBaseCommand {

    public enum Keys { a }

    private static AlarmPlayer player;

    public AlarmCommand(Context context) {
        super(context, Commands.AL.toString());
    }

    @Override
    public void execute() {
        synchronized (AlarmCommand.class) {
            if (player == null) {
                player = new AlarmPlayer(context);
            }
            if ("0".equals(getValue(Keys.a.toString()))) {
                player.stop(true, true);
            } else {
                player.play(R.raw.alarm, true, true);
            }
        }
    }

}
