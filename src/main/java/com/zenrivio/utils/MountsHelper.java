package com.zenrivio.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads the mounted file systems from /proc/mounts (used before API 19).
 */
public class MountsHelper {

    /**
     * Returns the mount points of /proc/mounts. With removableOnly, only the FAT, exFAT and fuse
     * volumes under /mnt or /storage are kept, as removable cards are mounted there.
     */
    public static String[] getRemovableMounts(boolean removableOnly) {
        Set<String> mounts = new LinkedHashSet<String>();
        try {
            BufferedReader in = new BufferedReader(new FileReader("/proc/mounts"));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    String[] columns = line.split("\\s+");
                    if (columns.length < 3) {
                        continue;
                    }
                    boolean removable = (columns[1].startsWith("/mnt/") || columns[1].startsWith("/storage/"))
                            && columns[2].matches("vfat|exfat|fuse|sdcardfs");
                    if (!removableOnly || removable) {
                        mounts.add(columns[1]);
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // no mounts table: nothing found
        }
        return mounts.toArray(new String[mounts.size()]);
    }
}
