package com.ixsarix.core.services;

import android.content.Intent;
import android.os.IBinder;

import com.ixsarix.commands.AlarmCommand;
import com.ixsarix.commands.LockCommand;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.CommandServiceBase;
import com.zenrivio.commands.Commands;
import com.zenrivio.wsstorage.StateManager;

/**
 * Runs the lock and the alarm that the wearable companion asks for (COMMAND_EXECUTION_SERVICE) through the app's
 * commands. Without a "wear_command_type" the watch has gone out of reach: the device locks (reason 9, sounding the
 * alarm when the sound setting is on), or only sounds the alarm, as the wear settings say. The watch's own commands
 * start (9) or stop (10) the alarm, or lock the device (11, reason 10).
 */
public class CommandExecutionService extends CommandServiceBase {

    private static final String TAG = "CommandExecutionService";

    @Override
    protected void handleRequest(Intent intent) {
        operationStart(TAG, intent.getAction());
        StateManager settings = StateManager.getInstance(this);
        switch (intent.getIntExtra("wear_command_type", -1)) {
            case 9:
                alarm("1");
                break;
            case 10:
                alarm("0");
                break;
            case 11:
                lock("10", false);
                break;
            default:
                if (settings.isWearLockDeviceEnabled()) {
                    lock("9", settings.isWearSoundEnabled());
                } else if (settings.isWearSoundEnabled()) {
                    alarm("1");
                }
        }
        operationEnded(TAG, intent.getAction());
    }

    private void alarm(String on) {
        Command alarm = CommandManager.getInstance(this).createCommand(Commands.AL.toString());
        alarm.setKeyValue(AlarmCommand.Keys.a.toString(), on);
        alarm.execute();
    }

    private void lock(String reason, boolean alarm) {
        Command lock = CommandManager.getInstance(this).createCommand(Commands.LK.toString());
        lock.setKeyValue(LockCommand.Keys.lr.toString(), reason);
        lock.setKeyValue(LockCommand.Keys.a.toString(), alarm ? "1" : "0");
        lock.execute();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
