/*
 * Base for named commands that keep the application context, send themselves through
 * CommandManager, and take parameters as string key/value pairs.
 */
package com.zenrivio.vsm.mss.commands;

import android.content.Context;

import com.zenrivio.command.Command;
import com.zenrivio.command.CommandListener;
import com.zenrivio.command.CommandManager;
import com.zenrivio.wsstorage.StateManager;

public abstract class ContextCommand extends Command {
    private final Context appContext;
    
    public ContextCommand(Context ctx, String name) {
        super(name);
        // Keeps only the application context, so the command never holds on to the Activity or
        // Service passed in; a null ctx throws here.
        ctx = ctx.getApplicationContext();
        appContext = ctx;
    }
    
    public void sendCommand(CommandListener listener) {
        CommandManager.getInstance(appContext).sendCommand(this, listener);
        // After handing the command to CommandManager, every send through here also sets the sent
        // flag in StateManager.
        StateManager.getInstance(appContext).setHasOasCommandBeenSent(true);
    }

    
    /**
     * Keys pass through toString(), so an enum or a string both work; numbers become decimal
     * strings, for example 42 becomes "42".
     */
    public void sendIntParam(Object key, int value) {
        setKeyValue(key.toString(), String.valueOf(value));
    }
    
    public void sendLongParam(Object key, long value) {
        setKeyValue(key.toString(), String.valueOf(value));
    }
    
    public void sendStringParam(Object key, String value) {
        setKeyValue(key.toString(), value);
    }
}
