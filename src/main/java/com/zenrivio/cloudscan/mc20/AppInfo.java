package com.zenrivio.cloudscan.mc20;

/**
 * What the cloud is told about an app.
 */
public class AppInfo {
    public String packageName;
    public String hash;
    public String apkHash;
    public String certificate;
    public String installer;
    public int versionCode;
    public long size;
}
