package com.ixsarix.managers;

import android.content.Context;

import com.ixsarix.commands.DatapostCommand;
import com.ixsarix.core.StateFlag;
import com.zenrivio.command.CommandManager;
import com.zenrivio.utils.Snapshot;
import com.zenrivio.commands.Commands;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Uploads the front-camera photos (mugshots) to the server as file data. A photo waits in the
 * app's mugshots folder until its upload is handed on; uploadPending sends all that wait.
 */
public class PhotoUploader {

    private Context context;
    private File photo;

    public static File pendingDir(Context context) {
        File dir = new File(context.getFilesDir(), "mugshots");
        dir.mkdirs();
        return dir;
    }

    /** The location of the photo's report is known: the photo is sent. */
    public void onLocationReady() {
        if (context != null && photo != null) {
            send(context, photo);
        }
    }

    public static void uploadPending(Context context) {
        File[] photos = pendingDir(context).listFiles();
        if (photos != null) {
            for (File photo : photos) {
                send(context, photo);
            }
        }
    }

    static void send(Context context, File photo) {
        byte[] data = new byte[(int) photo.length()];
        try (FileInputStream in = new FileInputStream(photo)) {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        } catch (IOException e) {
            return;
        }
        DatapostCommand command = (DatapostCommand) CommandManager.getInstance(context)
                .createCommand(Commands.DATAPOST.toString());
        command.setKeyValue("f", photo.getName());
        command.addData(data);
        command.send(false, 0, 0, new StateFlag(), null, 0, false);
        photo.delete();
    }

    /** Uploads the photo that Snapshot kept under fileName (the boundary and the last flag are the caller's). */
    public void upload(Context context, String fileName, Snapshot.Storage storage, String boundary, boolean notify) {
        send(context, new File(pendingDir(context), fileName));
    }
}
