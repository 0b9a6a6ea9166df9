package com.zenrivio.cloudscan.mc20;

/**
 * What the user did with an app (e.g. "delete", "trust"), for the cloud.
 */
public class ActionReport {
    public String packageName;
    public String action;
    public String signature;
    public int versionCode;
    public String hash;
    public long time;
}
