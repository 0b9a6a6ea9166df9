package com.zenrivio.ap.data;

import java.io.Serializable;

/**
 * One app on the privacy lists: its package, its label and its privacy reputation's rating.
 */
public class AppData implements Serializable {
    private static final long serialVersionUID = 1L;

    public String pkgName;
    public String appName;
    public int rating;

    public AppData(String pkgName, int rating) {
        this.pkgName = pkgName;
        this.rating = rating;
    }
}
