package com.ixsarix.utils;

import android.content.Context;

import com.ixsarix.commands.DatapostCommand;
import com.ixsarix.core.StateFlag;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.command.CommandResponseListener;
import com.zenrivio.commands.Commands;

import java.io.File;
import java.io.IOException;

/**
 * Uploads a file to the server as a data-post command under its file name. The listener hears of
 * a file that cannot be read or a post that the server refuses.
 */
public class FilePostService {

    private final Context context;
    private FileUploadListener listener;

    public FilePostService(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setListener(FileUploadListener listener) {
        this.listener = listener;
    }

    /** Sends the file under fileName; type is handed back to the listener on failure. */
    public void addFileRequest(File file, String fileName, final int type) {
        final byte[] data;
        try {
            data = java.nio.file.Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            fail(type, e.toString());
            return;
        }
        DatapostCommand command = (DatapostCommand) CommandManager.getInstance(context)
                .createCommand(Commands.DATAPOST.toString());
        command.setKeyValue("f", fileName);
        command.addData(data);
        command.send(true, 0, 0, new StateFlag(), new CommandResponseListener() {
            @Override
            public void onResponse(Command[] commands, String response) {
            }

            @Override
            public void onError(Command[] commands, int errorCode) {
                fail(type, "error " + errorCode);
            }
        }, 0, false);
    }

    private void fail(int type, String error) {
        if (listener != null) {
            listener.onFailure(type, error);
        }
    }
}
