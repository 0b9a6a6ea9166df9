/*
 * A high-level Karma risk that carries only the MAC it was found with. Equality comes from
 * BaseRisk alone, so the MAC plays no part in it.
 */
package com.zenrivio.android.wifi.impl.result;

import android.content.Context;

import com.zenrivio.android.wifi.result.WifiRisk;

public class KarmaRisk extends BaseRisk
{
	private String mMac = null;

	public KarmaRisk(final Context context, final String mac, final long foundTime) {
		super(context, WifiRisk.RiskLevel.High, WifiRisk.RiskType.Karma, foundTime);
		this.mMac = mac;
	}

	@Override
	public String toString()
	{
		return "KARMA{" +
				"MAC='" + mMac +
				'}';
	}
}
