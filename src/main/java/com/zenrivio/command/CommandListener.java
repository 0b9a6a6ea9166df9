package com.zenrivio.command;

/** A listener handed to CommandManager with a command to send. */
public interface CommandListener extends CommandResponseListener {
}
