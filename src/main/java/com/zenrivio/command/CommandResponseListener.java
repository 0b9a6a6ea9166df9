package com.zenrivio.command;

/** Receives the server's reply to sent commands: the parsed commands and the body, or an error code. */
public interface CommandResponseListener {
    void onResponse(Command[] commands, String response);

    void onError(Command[] commands, int errorCode);
}
