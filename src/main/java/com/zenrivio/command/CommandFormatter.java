package com.zenrivio.command;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.zenrivio.encryption.AESEncryption;
import com.zenrivio.exceptions.SMSCommandException;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.ArrayList;

/**
 * Reads and joins the wire form of commands (see Command): commands joined by ';'. A server's
 * message starts with the build tag: a reply then holds the sequence number and the commands, a
 * text message the key id and the encrypted sequence number and commands.
 */
public class CommandFormatter {

    private static String config(Context context, ConfigManager.Configuration key) {
        try {
            return ConfigManager.getInstance(context).getConfig(key).getValue();
        } catch (Exception e) {
            return "";
        }
    }

    /** Whether the text is a server's message: it starts with the build tag. */
    public static boolean isFormattedCommand(Context context, String text) {
        String tag = config(context, ConfigManager.Configuration.BUILD_TAG);
        return text != null && !TextUtils.isEmpty(tag) && text.startsWith(tag);
    }

    /** Whether a reply body carries the sequence number after the build tag. */
    public static boolean hasSequenceNumber(Context context, String body) {
        if (!isFormattedCommand(context, body)) {
            return false;
        }
        String tag = config(context, ConfigManager.Configuration.BUILD_TAG);
        int len = Integer.parseInt(config(context, ConfigManager.Configuration.SERVER_SEQ_NUM_LEN));
        return body.length() >= tag.length() + len
                && TextUtils.isDigitsOnly(body.substring(tag.length(), tag.length() + len));
    }

    public static String appendCommand(String commands, String command) {
        return TextUtils.isEmpty(commands) ? command : commands + ";" + command;
    }

    /** One command from its wire form. */
    public static Command parseCommand(Context context, String text, String sender) throws SMSCommandException {
        text = text.trim();
        int q = text.indexOf('?');
        String name = q < 0 ? text : text.substring(0, q);
        if (name.length() == 0) {
            throw new SMSCommandException(1);
        }
        Command cmd = CommandManager.getInstance(context).createCommand(name);
        if (q >= 0) {
            for (String pair : text.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    cmd.setKeyValue(Uri.decode(pair.substring(0, eq)), Uri.decode(pair.substring(eq + 1)));
                }
            }
        }
        if (!TextUtils.isEmpty(sender)) {
            cmd.setSender(sender);
        }
        return cmd;
    }

    /** The commands of a server reply (after decryption) or of a stored command string; null when it holds none. */
    public static Command[] parse(Context context, String body, String sender, boolean plainText)
            throws SMSCommandException {
        int sequenceNumber = 0;
        if (hasSequenceNumber(context, body)) {
            int tagLength = config(context, ConfigManager.Configuration.BUILD_TAG).length();
            int end = tagLength + Integer.parseInt(config(context, ConfigManager.Configuration.SERVER_SEQ_NUM_LEN));
            sequenceNumber = Integer.parseInt(body.substring(tagLength, end));
            body = body.substring(end);
        }
        ArrayList<Command> list = new ArrayList<Command>();
        for (String part : body.split(";")) {
            if (part.trim().length() > 0) {
                Command cmd = parseCommand(context, part, sender);
                cmd.sequenceNumber = sequenceNumber;
                cmd.setDirection(plainText ? Command.Direction.INCOMING_PLAIN_TEXT
                        : Command.Direction.INCOMING_FROM_SERVER);
                list.add(cmd);
            }
        }
        return list.isEmpty() ? null : list.toArray(new Command[list.size()]);
    }

    /** The commands of a server's text message: build tag, key id, then the encrypted commands. */
    public static Command[] parseCommands(Context context, String text, String sender, boolean plainText)
            throws SMSCommandException {
        String tag = config(context, ConfigManager.Configuration.BUILD_TAG);
        String rest = text.substring(tag.length());
        String keyId = config(context, ConfigManager.Configuration.ENC_KEY_ID);
        if (rest.startsWith(keyId)) {
            try {
                rest = AESEncryption.decrypt(rest.substring(keyId.length()),
                        config(context, ConfigManager.Configuration.ENC_KEY));
            } catch (Exception e) {
                throw new SMSCommandException(4);
            }
        }
        return parse(context, tag + rest, sender, false);
    }
}
