package com.ixsarix.managers;

import android.content.Context;

import com.ixsarix.core.StateFlag;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandResponseListener;
import com.zenrivio.commandService.ServerInterface;

/**
 * Sends a command to the server and hands the reply to its listener. A failed send reaches the
 * listener with no reply and no commands.
 */
public class RequestManager {

    private final Context context;
    private final StateFlag session;
    private final ServerResponseListener listener;

    /** session may be null: each send then has its own. */
    public RequestManager(Context context, StateFlag session, ServerResponseListener listener) {
        this.context = context.getApplicationContext();
        this.session = session;
        this.listener = listener;
    }

    public void sendCommand(Command command, boolean silent) {
        ServerInterface si = new ServerInterface(context, silent, session == null ? new StateFlag() : session);
        si.addCommand(command);
        si.setCommandListener(new CommandResponseListener() {
            @Override
            public void onResponse(Command[] commands, String response) {
                listener.executeAfterServerResponds(context, response, commands);
            }

            @Override
            public void onError(Command[] commands, int errorCode) {
                listener.executeAfterServerResponds(context, null, null);
            }
        });
        si.sendWithDefaults();
    }
}
