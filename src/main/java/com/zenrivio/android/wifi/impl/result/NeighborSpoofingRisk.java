/*
 * Describes a high-level neighbor spoofing risk on one network, identified by SSID and BSSID. It
 * carries the neighbor entries whose MAC changed, each with an IP and its old and new MAC.
 * toString renders all of this as JSON after a fixed prefix, and equality ignores the entry list.
 */
package com.zenrivio.android.wifi.impl.result;

import android.content.Context;

import com.zenrivio.android.wifi.result.WifiRisk;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NeighborSpoofingRisk extends BaseRisk
{
    /**
     * entries must be non-null, because LinkedList.addAll throws on a null collection. The fields
     * declared further down are initialized before this body runs, so neighbors already exists
     * here.
     */
    public NeighborSpoofingRisk(final Context context, final List<NeighborEntry> entries, final String ssid,
                                final String bssid, final long foundTime) {
        super(context, WifiRisk.RiskLevel.High, WifiRisk.RiskType.NeighborSpoofing, foundTime);
        neighbors.addAll(entries);
        this.bssid = bssid;
        this.ssid = ssid;
    }

    @Override
    public RiskLevel getRiskLevel()
    {
        return RiskLevel.High;
    }

    public String getBssid() {
        return bssid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Equal when level, type, BSSID and SSID match; two risks on the same network with
        // different neighbor lists still compare equal.
        if (!super.equals(o)) return false;

        NeighborSpoofingRisk that = (NeighborSpoofingRisk) o;

        if (bssid != null ? !bssid.equals(that.bssid) : that.bssid != null) return false;
        return ssid != null ? ssid.equals(that.ssid) : that.ssid == null;

    }

    public String getSsid() {
        return ssid;
    }

    /**
     * Keeps the entries in the order the constructor's list supplied them, which is also their
     * order in the JSON.
     */
    private final List<NeighborEntry> neighbors = new LinkedList<>();
    private String bssid = "";
    private String ssid = "";

    @Override
    public int hashCode() {
        // Covers the same fields as equals and leaves out the neighbor list.
        int result = super.hashCode();
        result = 31 * result + (bssid != null ? bssid.hashCode() : 0);
        result = 31 * result + (ssid != null ? ssid.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        // Produces e.g.
        // NeighborSpoofing:{"ssid":...,"bssid":...,"spoofing":[{"ip":...,"oldMac":...,"newMac":...}]}.
        // The suffix is appended only after every put succeeds, so if an exception is thrown, just
        // the bare prefix is returned.
        String result = "NeighborSpoofing";
        JSONObject json = new JSONObject();
        try
        {
            json.put("ssid", ssid);
            json.put("bssid", bssid);
            JSONArray array = new JSONArray();
            json.put("spoofing", array);
            for (NeighborEntry neighbor : neighbors)
            {
                JSONObject item = new JSONObject();
                item.put("ip", neighbor.ip);
                item.put("oldMac", neighbor.oldMac);
                item.put("newMac", neighbor.newMac);
                array.put(item);
            }
            result += ":" + json.toString();
        }
        catch (JSONException e)
        {
            //Won't happened here
        }
        return result;
    }

    /**
     * A plain mutable holder whose three fields are copied into the JSON as they are.
     */
    public static class NeighborEntry
    {
        public String ip;
        public String oldMac;
        public String newMac;
    }
}
