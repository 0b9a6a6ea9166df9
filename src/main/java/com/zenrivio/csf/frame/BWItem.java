package com.zenrivio.csf.frame;

/** A black or white list entry: a number, its name and the mask of what it is listed for. */
public class BWItem {
    public long id;
    public String mNumber;
    public String mName;
    public int mMask;

    public BWItem(String number, String name, int mask) {
        mNumber = number;
        mName = name;
        mMask = mask;
    }
}
