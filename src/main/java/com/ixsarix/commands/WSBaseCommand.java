package com.ixsarix.commands;

import android.content.Context;

import com.zenrivio.command.Command;

/** An app command: it knows the app's context and reads the words of a text command. */
public class WSBaseCommand extends Command {

    protected final Context context;

    public WSBaseCommand(Context context, String name) {
        super(name);
        this.context = context.getApplicationContext();
    }

    /**
     * Reads the words of a text command into fields: keys is "key|key|...", one word per key in
     * order, and the last key takes the rest of the text (a message with spaces). Missing words
     * leave their keys unset.
     */
    public void parseTokens(String text, String keys) {
        String[] names = keys.split("\\|");
        String rest = text == null ? "" : text.trim();
        for (int i = 0; i < names.length && rest.length() > 0; i++) {
            if (i == names.length - 1) {
                setKeyValue(names[i], rest);
            } else {
                String[] parts = rest.split("\\s+", 2);
                setKeyValue(names[i], parts[0]);
                rest = parts.length > 1 ? parts[1].trim() : "";
            }
        }
    }

    /** Handles this command as the server's reply to a command that was sent; nothing by default. */
    public void handleResponse() {
    }

    /** Whether the command service runs this command off its own thread. */
    public boolean shouldRunAsync() {
        return false;
    }
}
