/*
 * Holds the level, type, found time and id that the risk subclasses share. Equality and hashing
 * use only level and type, and subclasses add their own fields on top by calling super.equals and
 * super.hashCode.
 */
package com.zenrivio.android.wifi.impl.result;

import android.content.Context;

import com.zenrivio.android.wifi.impl.Utils.WifiConnectId;
import com.zenrivio.android.wifi.result.WifiRisk;

public class BaseRisk implements WifiRisk
{
    /**
     * These defaults are always overwritten by the only constructor.
     */
    private long mRiskFoundTime = 0;
    private RiskLevel mLevel = RiskLevel.Low;
    private RiskType mType = RiskType.OpenWifi;
    private long mID = -1;

    public BaseRisk(final Context context, final RiskLevel level, final RiskType type, final long foundTime)
    {
        mRiskFoundTime = foundTime;
        mLevel = level;
        mType = type;
        // Each instance takes its id from WifiConnectId.nextConnectId when it is built.
        mID = WifiConnectId.nextConnectId(context);
    }

    @Override
    public RiskType getRiskType()
    {
        return mType;
    }

    @Override
    public RiskLevel getRiskLevel()
    {
        return mLevel;
    }

    @Override
    public long getFoundTime()
    {
        return mRiskFoundTime;
    }

    public long getRiskId()
    {
        return mID;
    }

    /**
     * Found time and id are ignored, so the same kind of risk found twice compares equal. The
     * getClass check keeps different subclasses apart even when they share a level and type.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BaseRisk risk = (BaseRisk) o;

        if (mLevel != risk.mLevel) return false;
        if (mType != risk.mType) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = mLevel != null ? mLevel.hashCode() : 0;
        result = 31 * result + (mType != null ? mType.hashCode() : 0);
        return result;
    }

    @Override
	public String toString()
	{
		return "WifiRisk{" +
				"mRiskFoundTime=" + mRiskFoundTime +
				", mLevel=" + mLevel +
				", mType=" + mType +
				", mID=" + mID +
				'}';
	}
}
