package com.ixsarix.licensing;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.diagnostics.Tracer;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandListener;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.ServerInterface;
import com.zenrivio.commands.Commands;

public class UpgradeAccountManager implements CommandListener {
	private static final String TAG = UpgradeAccountManager.class.getSimpleName();
	private Context context;
	private static UpgradeAccountManager instance = null;


	public UpgradeAccountManager(Context c) {
	    
		context = c;	     
	}
	
	private Command upgradeCommand = null;

	/**
	 * Only the first context is stored, and it is kept as passed rather than as the application
	 * context.
	 */
	public static UpgradeAccountManager getInstance(Context context) {
	    if(instance == null) {
	        instance = new UpgradeAccountManager(context);
	    }
	    return instance;
	}
	
	private ServerInterface commandRunner;
    
	/**
	 * Each request builds a fresh ServerInterface and command and registers this object as
	 * listener, so the reply arrives in onResponse or onError.
	 */
	public void requestUpgrade() {
	    commandRunner = new ServerInterface(context,false);
		upgradeCommand = CommandManager.getInstance(context)
				.createCommand(Commands.UPGRADEACCOUNT.toString());
		upgradeCommand.setDirection(Command.Direction.OUTGOING_SERVER_CMD);
		commandRunner.setCommandListener(this);
		commandRunner.addCommand(upgradeCommand);
		commandRunner.sendWithDefaults();
	}

	@Override
	public void onError(Command[] commandList, int errorID) {
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.debug(TAG, "Error: " + errorID);
		}
	}

	/**
	 * Only the first returned command is executed; a null or empty list does nothing.
	 */
	@Override
	public void onResponse(Command[] commandList, String result) {
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.debug(TAG, "onRespondedcommands: "+commandList+"reply: "+result);
		}
		if (commandList != null && commandList.length > 0) {
			if (commandList[0] != null) {
				Command command = commandList[0];
				command.execute();
			 }
		}
	}

}
