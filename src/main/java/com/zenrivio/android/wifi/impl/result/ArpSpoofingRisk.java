/*
 * Records a high-level ARP spoofing risk along with the MAC, gateway, SSID and BSSID it was found
 * with. The level and type passed to BaseRisk match what the overriding getters return.
 */
package com.zenrivio.android.wifi.impl.result;

import android.content.Context;

import com.zenrivio.android.wifi.result.WifiRisk;

public class ArpSpoofingRisk extends BaseRisk
{
    private String mMac = "";
    private String mGateway = "";
    private String mSsid = "";
    private String mBssid = "";

    public ArpSpoofingRisk(final Context context, final String mac, final String gateway,
                           final String bssid, final String ssid, final long foundTime) {
        // Passing High and ARPSpoofing here keeps BaseRisk.equals and hashCode in line with the
        // constant getters below.
        super(context, WifiRisk.RiskLevel.High, WifiRisk.RiskType.ARPSpoofing, foundTime);
        mMac = mac;
        mGateway = gateway;
        mSsid = ssid;
        mBssid = bssid;
    }

    @Override
    public RiskType getRiskType()
    {
        return RiskType.ARPSpoofing;
    }

    @Override
    public RiskLevel getRiskLevel()
    {
        return RiskLevel.High;
    }

    public String getMac() {
        return mMac;
    }

    @Override
    public boolean equals(Object o) {
        // Two ARP risks are equal when level, type, SSID and BSSID match, with two nulls counting
        // as equal. MAC and gateway are ignored, so RiskCollector.contains treats a second report
        // on the same network as a duplicate.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ArpSpoofingRisk that = (ArpSpoofingRisk) o;

        if (mSsid != null ? !mSsid.equals(that.mSsid) : that.mSsid != null) return false;
        return mBssid != null ? mBssid.equals(that.mBssid) : that.mBssid == null;

    }

    public String getSsid() {
        return mSsid;
    }

    public String getBssid() {
        return mBssid;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal risks get equal hashes.
        int result = super.hashCode();
        result = 31 * result + (mSsid != null ? mSsid.hashCode() : 0);
        result = 31 * result + (mBssid != null ? mBssid.hashCode() : 0);
        return result;
    }

    @Override
	public String toString()
	{
		// Only MAC and gateway are shown; SSID and BSSID are left out.
		return "ArpSpoofing{" +
				"MAC='" + mMac + '\'' +
				", mGateway='" + mGateway + '\'' +
				'}';
	}
}
