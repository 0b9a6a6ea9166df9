package com.zenrivio.command;

import android.content.Context;

import com.ixsarix.commands.AlarmCommand;
import com.ixsarix.commands.AuthSimCommand;
import com.ixsarix.commands.BuySubscriptionCommand;
import com.ixsarix.commands.CluCommand;
import com.ixsarix.commands.DatapostCommand;
import com.ixsarix.commands.FindDeviceCommand;
import com.ixsarix.commands.LocationCommand;
import com.ixsarix.commands.LockCommand;
import com.ixsarix.commands.MugshotCommand;
import com.ixsarix.commands.StateQueryCommand;
import com.ixsarix.commands.UnlockCommand;
import com.ixsarix.commands.UpgradeCommand;
import com.ixsarix.commands.UserUpdateCommand;
import com.ixsarix.commands.WipeCommand;
import com.zenrivio.commandService.ServerInterface;
import com.zenrivio.commands.Commands;

import java.util.Locale;

/** Makes commands by name, sends them to the server and runs them. */
public class CommandManager {

    private static CommandManager instance;
    private final Context appContext;

    private CommandManager(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized CommandManager getInstance(Context context) {
        if (instance == null) {
            instance = new CommandManager(context);
        }
        return instance;
    }

    /** A new command of the class its name gives; a name without one of its own gives a plain Command. */
    public Command createCommand(String name) {
        Commands code = null;
        try {
            code = Commands.valueOf(name.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            // a command the app only sends, such as RESETPASSWORD
        }
        Command cmd;
        if (code == null) {
            cmd = new Command(name);
        } else {
            switch (code) {
                case LK: cmd = new LockCommand(appContext); break;
                case ULK: cmd = new UnlockCommand(appContext); break;
                case L: cmd = new LocationCommand(appContext); break;
                case WIPE: cmd = new WipeCommand(appContext); break;
                case AL: cmd = new AlarmCommand(appContext); break;
                case SK: cmd = new MugshotCommand(appContext); break;
                case FD: cmd = new FindDeviceCommand(appContext); break;
                case UU: cmd = new UserUpdateCommand(appContext); break;
                case SQ: cmd = new StateQueryCommand(appContext); break;
                case BS: cmd = new BuySubscriptionCommand(appContext); break;
                case CLU: cmd = new CluCommand(appContext); break;
                case UPGRADE: cmd = new UpgradeCommand(appContext); break;
                case AUTHSIM: cmd = new AuthSimCommand(appContext); break;
                case DATAPOST: cmd = new DatapostCommand(appContext); break;
                default: cmd = new Command(name);
            }
        }
        return cmd;
    }

    /** Sends the command to the server; the listener (may be null) gets the reply. */
    public void sendCommand(Command cmd, CommandResponseListener listener) {
        ServerInterface si = new ServerInterface(appContext, false);
        si.addCommand(cmd);
        si.setCommandListener(listener);
        si.sendWithDefaults();
    }

    /** Runs a command that came in; one made here (LOCAL or outgoing) is sent to the server. */
    public void executeCommand(Command cmd, CommandResponseListener listener) {
        if (cmd.getDirection() == Command.Direction.LOCAL || cmd.getDirection() == Command.Direction.OUTGOING_SERVER_CMD) {
            sendCommand(cmd, listener);
        } else {
            cmd.setListener(listener);
            cmd.execute();
        }
    }
}
