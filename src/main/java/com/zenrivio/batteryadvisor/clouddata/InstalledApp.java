package com.zenrivio.batteryadvisor.clouddata;

/**
 * An installed app sent to the cloud look-up.
 */
public class InstalledApp {
    private String packageName;
    private int version;

    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }
}
