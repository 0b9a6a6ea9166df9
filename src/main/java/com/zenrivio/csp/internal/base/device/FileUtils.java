package com.zenrivio.csp.internal.base.device;

import android.content.Context;

import com.zenrivio.csp.internal.base.logging.LogManager;

import java.io.File;

public class FileUtils {

    private static final String tag = FileUtils.class.getSimpleName();

    /**
     * Renames file to specified name from absolute filePath. Returns the
     * source {@code File}, or null for invalid arguments.
     *
     * @param source
     *            of the file to be renamed.
     * @param dest
     *            New name of the file. (With exact path + filename). .
     */
    public static File renameFile(String source, String dest) {

        if (source == null || source.isEmpty() || dest == null || dest.isEmpty()) {
            LogManager.error(tag, "renameFile fails - invalid arguments ");
            return null;
        }

        File fileSrc = new File(source);
        File fileDest = new File(dest);

        // A failed rename is only logged. The source File is returned either way, so callers
        // cannot tell success from the result.
        if (!fileSrc.renameTo(fileDest)) {
            LogManager.error(tag, "renameFile fails rename to " + dest);
        }
        return fileSrc;
    }

    /**
     * Checks if the supplied file path exists.
     */
    public static boolean fileExists(Context context, File file) {
        if (context == null || file == null){
            LogManager.error(tag, "isFileExist fails - invalid parameters");
            return false;
        }
        // The context is only null-checked; existence is tested on the given path.
        return  file.exists();
    }

    /**
     * Deletes the supplied file.
     */
    public static boolean deleteFile(String source) {

        if (source == null || source.isEmpty()) {
            LogManager.error(tag, "deleteFile fails - invalid arguments ");
            return false;
        }

        File fileSrc = new File(source);

        // False when the file is missing or cannot be deleted, and nothing is logged then.
        return fileSrc.delete();
    }
}
