package com.zenrivio.android.wifi.impl.result;

import android.content.Context;

import com.zenrivio.android.wifi.result.WifiRisk;

/**
 * Always a High-level SSLSplit risk. BaseRisk equality ignores found time and id, so any two
 * instances compare equal.
 */
public class SslSplitRisk extends BaseRisk
{
    public SslSplitRisk(final Context context, final long foundTime) {
        super(context, WifiRisk.RiskLevel.High, WifiRisk.RiskType.SSLSplit, foundTime);
    }

    @Override
    public WifiRisk.RiskType getRiskType()
    {
        return WifiRisk.RiskType.SSLSplit;
    }

    @Override
    public WifiRisk.RiskLevel getRiskLevel()
    {
        return WifiRisk.RiskLevel.High;
    }

    @Override
    public String toString()
    {
        return "SSLSplit";
    }
}
