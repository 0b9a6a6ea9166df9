package com.zenrivio.cloudscan.mc20;

/**
 * The cloud's answer for one app, with the time it was looked up.
 */
public class ScanResult2 {
    public AppInfo appInfo;
    public ReputationResult reputation;
    public long time;
    public int state;

    public ScanResult2(AppInfo appInfo, ReputationResult reputation, long time) {
        this.appInfo = appInfo;
        this.reputation = reputation;
        this.time = time;
    }
}
