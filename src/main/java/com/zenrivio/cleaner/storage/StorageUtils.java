/*
 * Static file helpers for the storage cleaners. They locate the Downloads and DCIM thumbnail
 * directories, collect app cache folders under storage roots, and probe which removable paths
 * accept a new file. They also measure or empty directory trees by recursing through File.list. A
 * missing file counts as size zero or as a failed deletion, and a null listing counts as having no
 * children.
 */
package com.zenrivio.cleaner.storage;

import android.content.Context;
import android.os.Environment;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.utils.RemovableStorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class StorageUtils {
    /**
     * Returns 0 for a null or missing path and for anything that is neither a directory nor a
     * regular file.
     */
    public static long getSize(final File dirFile) {
        if (isMissing(dirFile)) {
            return 0L;
        }

        if (dirFile.isDirectory()) {
            return sumSize(dirFile);
        }

        if (dirFile.isFile()) {
            return dirFile.length();
        }

        return 0L;
    }

    public static File getDownloadsDir() {
        return Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS
        );
    }

    /**
     * Joins each name onto the root's absolute path with '/', so root /sdcard/DCIM and
     * ".thumbnails" give /sdcard/DCIM/.thumbnails. With no names the length is unchanged and the
     * root object itself is returned.
     */
    private static File appendPath(final File root, final String... paths) {
        final StringBuilder buf = new StringBuilder();
        buf.append(root.getAbsolutePath());
        for (final String name : paths) {
            buf.append('/').append(name);
        }
        if (buf.length() != root.getAbsolutePath().length())
            return new File(buf.toString());
        return root;
    }

    /**
     * Returns null only when roots is null. Otherwise it returns a possibly empty list of
     * <root>/Android/data/<app>/cache directories that exist, are directories and pass canWrite.
     */
    public static List<File> findAppCacheDirs(final File[] roots) {
        if (roots == null)
            return null;

        final StringBuilder buf = new StringBuilder();
        ArrayList<File> dirs = new ArrayList<File>();
        for (final File root : roots) {
            buf.setLength(0);
            buf.append(root.getAbsolutePath())
               .append('/').append("Android")
               .append('/').append("data");
            final File data = new File(buf.toString());

            if (data.exists()) {
                final File[] apps = data.listFiles();
                if (apps != null && apps.length > 0) {
                    for (final File app : apps) {
                        if (app == null || !app.isDirectory()) {
                            continue;
                        }
                        buf.setLength(0);
                        buf.append(app.getAbsolutePath())
                           .append('/').append("cache");

                        final File cache = new File(buf.toString());
                        if (cache.exists() && cache.canWrite() && cache.isDirectory()) {
                            dirs.add(cache);
                        }
                    }
                }
            }
        }
        return dirs;
    }

    /**
     * To find writable storages for specified context
     */
    public static File[] getWritableStorageDirs(Context context) {
        String[] paths = RemovableStorageUtils.getRemovablePaths(context);
        // A null path list is passed on as null. Paths that fail the write probe are left out, so
        // the result may be an empty array, with the input order kept.
        if (paths == null) {
            return null;
        }

        List<File> results = new ArrayList<>();
        File path;
        for (int i=0; i<paths.length; i++) {
            path = new File(paths[i]);
            if (StorageUtils.isWritableDir(path)) {
                results.add(path);
            }
        }

        int size = results.size();
        File[] dirs = new File[size];
        for (int i=0; i<size; i++) {
            dirs[i] = results.get(i);
        }
        return dirs;
    }

    /**
     * To get the thumbnail directory
     */
    public static File getThumbnailDir() {
        File root = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                .getAbsolutePath());

        // Yields <DCIM>/.thumbnails; the directory is neither created nor checked here.
        root =  appendPath(root, ".thumbnails");
        return root;
    }

    /**
     * Empties the directory but keeps the directory itself. Returns false for a missing path or a
     * non-directory, and true for an empty or unlistable directory. Otherwise it returns true only
     * if every child was deleted, and a failed child does not stop the remaining children from
     * being tried.
     */
    public static boolean clearDirectory(final File file) {
        boolean success = false;
        if (!isMissing(file)) {
            if (file.isDirectory()) {
                success = true;
                final String[] children = file.list();
                if (children != null) {
                    for (final String name : children) {
                        success &= deleteRecursive(new File(file, name));
                    }
                }
            } else {
                success = false;
            }
        }
        return success;
    }

    private static boolean isMissing(final File file) {
        return (file == null || !file.exists());
    }

    /**
     * Gets the total size of the specified directory file.
     * If dirFile is a single file, returns file size directly
     *
     * @param dirFile the directory to calculate the size of
     * @return the size of the directory in bytes
     */
    private static long sumSize(final File dirFile) {
        // Depth-first sum of regular file lengths. Entries that vanish before they are visited add
        // nothing.
        long size = 0;
        if (isMissing(dirFile)) {
            return size;
        }

        if (dirFile.isDirectory()) {
            final String[] children = dirFile.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    // Recursive call: Retrieve the result for the subfolder
                    size += sumSize(new File(dirFile, children[i]));
                }
            }
        } else if (dirFile.isFile()) {
            size += dirFile.length();
        }

        return size;
    }

    /**
     * Deletes the children first, because File.delete removes only empty directories. The
     * children's results are ignored, so a directory that still holds a surviving child reports
     * false.
     */
    private static boolean deleteRecursive(final File file) {
        boolean success = false;
        if (!isMissing(file)) {
            if (file.isDirectory()) { // Only check for child files if it's a directory
                String[] children = file.list();
                if (children != null) {
                    for (String child : children) {
                        deleteRecursive(new File(file, child));
                    }
                }
            }
            success = file.delete();
        }
        return success;
    }

    /**
     * To check if input file is a writable directory.
     */
    private static final boolean isWritableDir(final File file) {
        // Creates a randomly named file in the directory and deletes it again in finally. A second
        // UUID is drawn if the first name already exists. The result is true when createNewFile
        // does not throw; an exception is logged and gives false.
        boolean rcode = false;
        if (file == null || !file.isDirectory())
            return rcode;

        File tmp = null;
        try {
            String name = String.valueOf(UUID.randomUUID());
            tmp = new File(file, name);
            if (tmp.exists()) {
                name = String.valueOf(UUID.randomUUID());
                tmp = new File(file, name);
            }
            tmp.createNewFile();
            rcode = true;
        } catch (Exception e) {
            Log2.debug("StorageUtils", "Got exception while checking directory writability.", e);
        } finally {
            // just in case
            if (tmp != null && tmp.exists()) {
                tmp.delete();
            }
        }
        return rcode;
    }

}
