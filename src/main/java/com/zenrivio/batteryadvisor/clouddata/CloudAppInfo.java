package com.zenrivio.batteryadvisor.clouddata;

/**
 * The battery rating the cloud gives one app version.
 */
public class CloudAppInfo {
    private long time;
    private String packageName;
    private int version;
    private double meanDelta;
    private double deltaStdDev;
    private double rating;
    private double exTime;

    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }
    public double getMeanDelta() { return meanDelta; }
    public void setMeanDelta(double meanDelta) { this.meanDelta = meanDelta; }
    public double getDeltaStdDev() { return deltaStdDev; }
    public void setDeltaStdDev(double deltaStdDev) { this.deltaStdDev = deltaStdDev; }
    public double getRating() { return rating; }
    public void setRating(double rating) { this.rating = rating; }
    public double getExTime() { return exTime; }
    public void setExTime(double exTime) { this.exTime = exTime; }
}
