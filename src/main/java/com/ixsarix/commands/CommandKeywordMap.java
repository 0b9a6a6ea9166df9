package com.ixsarix.commands;

import android.content.Context;

import com.zenrivio.resources.R;

import java.util.HashMap;
import java.util.Locale;

/**
 * Turns the words of a text command into command names: the name itself or its word in the
 * app's language (ws_sms_keywords, in the order of ws_sms_commands), either case.
 */
public class CommandKeywordMap {

    private static CommandKeywordMap instance;
    private final HashMap<String, String> names = new HashMap<String, String>();

    private CommandKeywordMap(Context context) {
        String[] commands = context.getResources().getStringArray(R.array.ws_sms_commands);
        String[] words = context.getResources().getStringArray(R.array.ws_sms_keywords);
        for (int i = 0; i < commands.length; i++) {
            names.put(commands[i].toLowerCase(Locale.US), commands[i]);
            names.put(words[i].toLowerCase(Locale.getDefault()), commands[i]);
        }
    }

    public static synchronized CommandKeywordMap getInstance(Context context) {
        if (instance == null) {
            instance = new CommandKeywordMap(context.getApplicationContext());
        }
        return instance;
    }

    /** The command name of the word, or null. */
    public String getCommandName(String word) {
        if (word == null) {
            return null;
        }
        String name = names.get(word.toLowerCase(Locale.getDefault()));
        return name != null ? name : names.get(word.toLowerCase(Locale.US));
    }
}
