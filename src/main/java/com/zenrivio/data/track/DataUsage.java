/*
 * Holds per-application traffic counters, keyed by uid and package name, as total, mobile
 * (received, sent, foreground, background) and Wi-Fi byte counts. The total and mobile setters
 * skip the value -1 and leave the previous count in place, while the Wi-Fi setters store whatever
 * they get. copy and clone give a field-by-field duplicate, and toString renders the identity plus
 * the total and mobile counters as a JSON string.
 */
package com.zenrivio.data.track;

import com.google.gson.JsonObject;
import com.zenrivio.android.diagnostics.Log2;

/**
 * Data usage of an application
 */
@SuppressWarnings("checkstyle:javadocmethod")
public class DataUsage implements Cloneable {
    private int uid;
    private String packageName;

    private long totalRx;           // total bytes received
    private long totalTx;           // total bytes sent

    private long mobiRx;
    private long mobiTx;

    private long mobiFg;            // traffic in foreground on mobile
    private long mobiBx;            // traffic in background on mobile

    private long wifiRx;
    private long wifiTx;

    public DataUsage() {
    }

    public DataUsage(int uid, String packageName) {
        this.uid = uid;
        this.packageName = packageName;
    }

    /**
     * Builds the aggregate entry, marked with uid -1 and the package name "Total" instead of a
     * real application.
     */
    public static DataUsage createTotal() {
        return new DataUsage(-1, "Total");
    }

    public void setWifiRx(long wifiRx) {
        this.wifiRx = wifiRx;
    }

    public int getUid() {
        return uid;
    }

    public void setWifiTx(long wifiTx) {
        this.wifiTx = wifiTx;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setMobiRx(long mobiRx) {
        // A value of -1 is dropped, so the field keeps its earlier count (0 on a new object); the
        // same rule holds in the other mobile and total setters.
        if (mobiRx != -1l) {
            this.mobiRx = mobiRx;
        }
    }

    @Override
    public Object clone() {
        return copy();
    }

    public long getWifiTx() {
        return wifiTx;
    }

    public void setMobiTx(long mobiTx) {
        if (mobiTx != -1l) {
            this.mobiTx = mobiTx;
        }
    }

    public long getMobiRx() {
        return mobiRx;
    }

    public void setMobiFg(long mobiFg) {
        if (mobiFg != -1l) {
            this.mobiFg = mobiFg;
        }
    }

    public long getMobiTx() {
        return mobiTx;
    }

    public void setMobiBx(long mobiBx) {
        if (mobiBx != -1l) {
            this.mobiBx = mobiBx;
        }
    }

    public long getMobiFg() {
        return mobiFg;
    }

    public void setTotalRx(long totalRx) {
        if (totalRx != -1l) {
            this.totalRx = totalRx;
        }
    }

    public long getMobiBx() {
        return mobiBx;
    }

    public void setTotalTx(long totalTx) {
        if (totalTx != -1l) {
            this.totalTx = totalTx;
        }
    }

    public long getTotalRx() {
        return totalRx;
    }

    public long getTotalTx() {
        return totalTx;
    }

    public DataUsage copy() {
        DataUsage du = null;

        try {
            // Object.clone copies each field, and all of them are primitives or an immutable
            // String, so the copy shares no changeable state with the original.
            du = (DataUsage)super.clone();
        } catch (CloneNotSupportedException e) {
            // Object.clone throws this only for classes that do not implement Cloneable; if it
            // were thrown, copy and clone would return null.
            Log2.warn("DataUsage", "clone: ", e);
        }

        return du;
    }

    @Override
    public String toString()
    {
        JsonObject json = new JsonObject();

        json.addProperty("uid", uid);
        json.addProperty("packageName", packageName);

        json.addProperty("totalRx", totalRx);
        json.addProperty("totalTx", totalTx);

        json.addProperty("mobiRx", mobiRx);
        json.addProperty("mobiTx", mobiTx);

        json.addProperty("mobiFg", mobiFg);
        json.addProperty("mobiBx", mobiBx);

        return json.toString();
    }
}
