package com.zenrivio.android.wifi.impl.result;

import android.content.Context;

import com.zenrivio.android.wifi.result.WifiRisk;

/**
 * Always a High-level SSLStrip risk. Equal to every other instance under BaseRisk, so a collector
 * keeps only one.
 */
public class SslStripRisk extends BaseRisk
{
    public SslStripRisk(final Context context, final long foundTime) {
        super(context, WifiRisk.RiskLevel.High, WifiRisk.RiskType.SSLStrip, foundTime);
    }

    @Override
    public WifiRisk.RiskType getRiskType()
    {
        return WifiRisk.RiskType.SSLStrip;
    }

    @Override
    public WifiRisk.RiskLevel getRiskLevel()
    {
        return WifiRisk.RiskLevel.High;
    }

	@Override
	public String toString()
	{
		return "SSLStrip";
	}
}
