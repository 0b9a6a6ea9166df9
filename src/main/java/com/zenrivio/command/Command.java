package com.zenrivio.command;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A command: a name and its key/value fields. Its wire form (toString) is
 * {@code name?key=value&key=value}, names lower case and values URL-encoded; CommandFormatter joins
 * several with ';'. A command made here is LOCAL. execute() runs a command on the device: the
 * commands that act on it override it; CommandManager sends the others to the server.
 */
public class Command {

    public enum Direction { LOCAL, INCOMING_FROM_SERVER, INCOMING_PLAIN_TEXT, OUTGOING_SERVER_CMD, WEARABLES, MUGSHOT }

    private final String name;
    protected final Map<String, String> fields = new LinkedHashMap<String, String>();
    protected Direction direction = Direction.LOCAL;
    /** Who sent the command: the phone number of a text command. */
    public String sender;
    protected String trigger;
    protected CommandResponseListener listener;
    /** The sequence number of the server reply that carried the command, or 0. */
    int sequenceNumber;

    public Command(String name) {
        this.name = name.toLowerCase(Locale.US);
    }

    public String getName() {
        return name;
    }

    public void setKeyValue(String key, String value) {
        if (value == null) {
            fields.remove(key);
        } else {
            fields.put(key, value);
        }
    }

    /** The field's value, or null. */
    public String getValue(String key) {
        return fields.get(key);
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setTrigger(String trigger) {
        this.trigger = trigger;
    }

    public void setListener(CommandResponseListener listener) {
        this.listener = listener;
    }

    /** Whether a send that fails keeps this command in the queue for the next connection. */
    public boolean shouldQueueOnFailure() {
        return false;
    }

    /** Runs the command on the device; a command that is only sent to the server does nothing here. */
    public void execute() {
    }

    /** File data sent with the command (a multipart upload), or null. */
    public byte[] getData() {
        return null;
    }

    public int getDataLength() {
        byte[] data = getData();
        return data == null ? 0 : data.length;
    }

    /** The wire forms to send when the command goes as text messages, one per message. */
    public String[] getCommandStrings() {
        return new String[] { toString() };
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name);
        char sep = '?';
        for (Map.Entry<String, String> e : fields.entrySet()) {
            sb.append(sep).append(Uri.encode(e.getKey())).append('=').append(Uri.encode(e.getValue()));
            sep = '&';
        }
        return sb.toString();
    }
}
