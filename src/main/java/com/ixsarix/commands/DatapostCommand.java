package com.ixsarix.commands;

import android.content.Context;

import com.ixsarix.core.StateFlag;
import com.zenrivio.command.CommandResponseListener;
import com.zenrivio.commandService.ServerInterface;
import com.zenrivio.commands.Commands;

import java.io.ByteArrayOutputStream;

/** datapost: uploads backed-up records to the server as the command's file data. */
public class DatapostCommand extends WSBaseCommand {

    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    public DatapostCommand(Context context) {
        super(context, Commands.DATAPOST.toString());
    }

    public void addData(byte[] bytes) {
        data.write(bytes, 0, bytes.length);
    }

    public void clearData() {
        data.reset();
    }

    @Override
    public byte[] getData() {
        return data.toByteArray();
    }

    /**
     * Uploads the data gathered so far; the listener gets the reply and the cancel flag stops the
     * upload. With wifiOnly set, the upload waits for no metered network: without Wi-Fi the
     * listener gets WIFI_NOT_AVAILABLE. The two ints are the callers' and change nothing here.
     */
    public ServerInterface send(boolean silent, int first, int retryCount, StateFlag cancelToken,
            CommandResponseListener listener, int last, boolean wifiOnly) {
        ServerInterface si = new ServerInterface(context, silent, cancelToken, wifiOnly);
        si.addCommand(this);
        si.setCommandListener(listener);
        si.startSendService(true, true, false, true);
        return si;
    }
}
