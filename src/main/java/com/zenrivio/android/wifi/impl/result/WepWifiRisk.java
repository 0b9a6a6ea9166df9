package com.zenrivio.android.wifi.impl.result;

import android.content.Context;

import com.zenrivio.android.wifi.result.WifiRisk;

/**
 * Always a Medium-level WEP risk. All instances compare equal, so a collector keeps just one.
 */
public class WepWifiRisk extends BaseRisk
{
    public WepWifiRisk(final Context context, final long foundTime) {
        super(context, RiskLevel.Medium, RiskType.WepWifi, foundTime);
    }

    @Override
    public RiskType getRiskType()
    {
        return RiskType.WepWifi;
    }

    @Override
    public RiskLevel getRiskLevel()
    {
        return RiskLevel.Medium;
    }

	@Override
	public String toString()
	{
		return "WEP Wifi";
	}
}
