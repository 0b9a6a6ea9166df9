package com.zenrivio.vsmandroid;

/**
 * Which files a custom scan covers: the path index (0 = none, 1 = SD card, 2 = media, 3 = all,
 * 4 = the chosen folder) and the chosen folder.
 */
public class ScanPathInfo {
    public int index;
    public String path;

    public ScanPathInfo(int index, String path) {
        this.index = index;
        this.path = path;
    }
}
