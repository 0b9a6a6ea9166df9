/*
 * A medium-level open Wi-Fi risk with no extra data. The getters return constants that match the
 * constructor arguments, so BaseRisk equality sees only Medium and OpenWifi, and toString returns
 * a fixed label.
 */
package com.zenrivio.android.wifi.impl.result;

import android.content.Context;

import com.zenrivio.android.wifi.result.WifiRisk;

public class OpenWifiRisk extends BaseRisk
{
    public OpenWifiRisk(final Context context, final long foundTime) {
        super(context, WifiRisk.RiskLevel.Medium, WifiRisk.RiskType.OpenWifi, foundTime);
    }

    @Override
    public WifiRisk.RiskType getRiskType()
    {
        return WifiRisk.RiskType.OpenWifi;
    }

    @Override
    public WifiRisk.RiskLevel getRiskLevel()
    {
        return WifiRisk.RiskLevel.Medium;
    }

	@Override
	public String toString()
	{
		return "Openwifi";
	}
}
