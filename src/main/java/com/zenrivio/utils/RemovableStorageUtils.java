/*
 * Finds storage volume root paths. On API 19 and above, the roots come from the app's external
 * files directories plus primary external storage. Below that, mount points listed in
 * /etc/vold.fstab are kept only if MountsHelper also reports them, and they are merged with
 * primary external storage; MountsHelper's own list is used instead when the file gives nothing.
 * filterValidPaths then drops paths whose stat fails or that are links, and collapses emulated
 * paths into one legacy entry when a legacy path is present.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public class RemovableStorageUtils {
    public RemovableStorageUtils() {
    }

    /**
     * Returns the third space-separated column of every line whose first column is dev_mount, so
     * "dev_mount sdcard /mnt/sdcard auto" contributes /mnt/sdcard. A missing, empty or unreadable
     * file gives an empty list, because every exception is swallowed.
     */
    public static LinkedList<String> readVoldMounts() {
        File mounts = new File("/etc/vold.fstab");
        byte[] buffer = new byte[1024];
        byte[] store = null;
        LinkedList<String> list = new LinkedList();

        try {
            FileInputStream in = new FileInputStream(mounts);
            int pos = 0;

            int read;
            // Each chunk is appended by copying everything read so far into a larger array. The
            // loop stops as soon as a read returns fewer than 1024 bytes.
            do {
                read = in.read(buffer);
                if(read > 0) {
                    byte[] content;
                    if(store == null) {
                        content = new byte[read];
                    } else {
                        content = new byte[store.length + read];
                        System.arraycopy(store, 0, content, 0, store.length);
                    }

                    System.arraycopy(buffer, 0, content, pos, read);
                    pos += read;
                    store = content;
                }
            } while(read == 1024);

            in.close();
            String text = new String(store);
            String[] lines = text.split("\\r?\\n");

            for(int i = 0; i < lines.length; ++i) {
                String line = lines[i];
                String[] columns = line.split(" ");
                if(columns != null && columns[0] != null && columns[0].equals("dev_mount") && columns.length >= 3 && columns[2] != null) {
                    list.add(columns[2]);
                }
            }
        } catch (FileNotFoundException e) {
            ;
        } catch (Exception e) {
            ;
        }

        return list;
    }

    public static String[] getRemovablePaths(Context context) {
        Object LSet = null;
        String[] arrayList;
        String[] pathfromAPI;
        if(Build.VERSION.SDK_INT >= 19) {
            arrayList = getExternalFilesDirPaths(context, Build.VERSION.SDK_INT);
        } else {
            // Samsung models whose name starts with GT-I95 skip the vold file and fall through to
            // the MountsHelper-only branch below.
            if(Build.MODEL != null && Build.MODEL.startsWith("GT-I95") && "samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
                if(Log2.isLoggable("MountsHelper", Log.DEBUG)) {
                    Log2.debug("MountsHelper", "Ingore /etc/vold.fstab for device " + Build.MANUFACTURER + " " + Build.MODEL);
                }
            } else {
                LSet = readVoldMounts();
            }

            // With no usable vold entries, the result is MountsHelper.getRemovableMounts(true) as
            // returned, with no primary external storage added.
            if(LSet == null || ((LinkedList)LSet).size() <= 0) {
                Log2.debug("MountsHelper", "vold.ftab not exist.");
                pathfromAPI = MountsHelper.getRemovableMounts(true);
                return pathfromAPI;
            }

            arrayList = MountsHelper.getRemovableMounts(false);

            int set;
            // Keeps only the vold entries that exactly match a path from
            // getRemovableMounts(false). After a removal the index steps back, so the element that
            // shifted into that slot is also checked. For example, vold entries /mnt/sdcard and
            // /mnt/ext, with only /mnt/ext reported, leave just /mnt/ext.
            for(set = 0; set < ((LinkedList)LSet).size(); ++set) {
                String pathfromAPIFile = (String)((LinkedList)LSet).get(set);

                int j;
                for(j = 0; j < arrayList.length; ++j) {
                    if(pathfromAPIFile.compareTo(arrayList[j]) == 0) {
                        break;
                    }
                }

                if(j >= arrayList.length) {
                    ((LinkedList)LSet).remove(set);
                    --set;
                }
            }

            // A HashSet merges primary external storage with the surviving entries, so duplicates
            // collapse and the order of the returned array is not fixed.
            Set paths = new HashSet();
            String dir;
            File externalDir = Environment.getExternalStorageDirectory();
            if(externalDir != null) {
                dir = externalDir.getAbsolutePath();
                if(!TextUtils.isEmpty(dir)) {
                    paths.add(dir);
                    if(Log2.isLoggable("MountsHelper", Log.DEBUG)) {
                        Log2.debug("MountsHelper", "got removable device path from API = " + dir);
                    }
                }
            }

            if(LSet != null && ((LinkedList)LSet).size() > 0) {
                for(Iterator iter = ((LinkedList)LSet).iterator(); iter.hasNext(); ) {
                    dir = (String)iter.next();
                    File file = new File(dir);
                    String absolutePath = file.getAbsolutePath();
                    paths.add(absolutePath);
                    if(Log2.isLoggable("MountsHelper", Log.DEBUG)) {
                        Log2.debug("MountsHelper", "removable device path from mounts = " + file.getPath() + " absolute path = " + file.getAbsolutePath());
                    }
                }

                if(Log2.isLoggable("MountsHelper", Log.DEBUG)) {
                    Log2.debug("MountsHelper", "got removable device number : " + paths.size());
                }
            } else {
                Log2.debug("MountsHelper", "no mounted removable device found by mounts");
            }

            arrayList = (String[])paths.toArray(new String[paths.size()]);
        }

        return arrayList;
    }

    /**
     * Turns each app-specific external files directory into its volume root by cutting at
     * /Android/data, so /storage/sdcard1/Android/data/pkg/files becomes /storage/sdcard1. Null
     * entries are skipped. Returns null when the context is null, the SDK is below 19 or no root
     * was found.
     */
    private static String[] getExternalFilesDirPaths(Context context, int sdk) {
        String[] arrayList = null;
        if(context != null && sdk >= 19) {
            String dirs = null;
            File[] paths = context.getExternalFilesDirs(null);
            Set set = new HashSet(2);
            if(paths != null && paths.length > 0) {
                File[] pathfromAPI = paths;
                int pathfromAPIFile = paths.length;

                for(int file = 0; file < pathfromAPIFile; ++file) {
                    File dir = pathfromAPI[file];
                    if(dir != null) {
                        dirs = dir.getAbsolutePath();
                        int Aindex = dirs.indexOf("/Android/data");
                        if(Aindex >= 0) {
                            dirs = dirs.substring(0, Aindex);
                            if(!TextUtils.isEmpty(dirs) && set.add(dirs) && Log2.isLoggable("MountsHelper", Log.DEBUG)) {
                                Log2.debug("MountsHelper", "found removable device by getExternalFilesDirs(): " + dirs);
                            }
                        }
                    }
                }
            }

            File externalDir = Environment.getExternalStorageDirectory();
            if(externalDir != null) {
                dirs = externalDir.getAbsolutePath();
                if(!TextUtils.isEmpty(dirs) && set.add(dirs) && Log2.isLoggable("MountsHelper", Log.DEBUG)) {
                    Log2.debug("MountsHelper", "found removable device by getExternalStorageDirectory() : " + dirs);
                }
            }

            // An empty set gives null rather than an empty array.
            if(set.size() > 0) {
                arrayList = (String[])set.toArray(new String[set.size()]);
            }
        }

        return arrayList;
    }

    /**
     * Returns null for null or empty input. When any input starts with /storage/emulated/legacy,
     * the result begins with one entry for that exact path, added without a stat check. Each other
     * input follows if its stat succeeds and its type is not 6, which the code logs as a link.
     * While the legacy entry is present, every input under /storage/emulated/ is dropped,
     * including the legacy path itself. For example, /storage/emulated/legacy, /storage/emulated/0
     * and /storage/sdcard1 give /storage/emulated/legacy and /storage/sdcard1, if the last one
     * stats as a non-link.
     */
    public static String[] filterValidPaths(String[] srcList) {
        if(srcList != null && srcList.length != 0) {
            ArrayList dstList = new ArrayList();
            boolean hasConfusedLegacy = false;
            String[] items = srcList;
            int src = srcList.length;

            int i;
            String device;
            for(i = 0; i < src; ++i) {
                device = items[i];
                if(device.startsWith("/storage/emulated/legacy")) {
                    dstList.add("/storage/emulated/legacy");
                    hasConfusedLegacy = true;
                    break;
                }
            }

            items = srcList;
            src = srcList.length;

            for(i = 0; i < src; ++i) {
                String path = items[i];
                FileStat stat = JniSafeCalls.getFileStat(path);
                if(Log2.isLoggable("MountsHelper", Log.DEBUG)) {
                    Log2.debug("MountsHelper", "src : " + path);
                }

                if(stat == null) {
                    Log2.debug("MountsHelper", "localFileState is null!");
                } else if(stat.getType() == 6) {
                    if(Log2.isLoggable("MountsHelper", Log.DEBUG)) {
                        Log2.debug("MountsHelper", path + " is a link");
                    }
                } else {
                    if(hasConfusedLegacy && (path.startsWith("/storage/emulated/") || path.startsWith("/storage/emulated/legacy"))) {
                        if(Log2.isLoggable("MountsHelper", Log.DEBUG)) {
                            Log2.debug("MountsHelper", path + " is not a valid device");
                        }
                        continue;
                    }

                    if(Log2.isLoggable("MountsHelper", Log.DEBUG)) {
                        Log2.debug("MountsHelper", path + " is a valid device!");
                    }

                    dstList.add(path);
                }
            }

            return (String[])dstList.toArray(new String[dstList.size()]);
        } else {
            return null;
        }
    }
}
