package com.zenrivio.remaintimelib.listener;

public interface RemainTimeListener {
    /** The time comes from the default drain rate: too little was measured yet. */
    void onTimeEstimated(long remainTime, int mode);

    /** The time comes from the drain measured since the charger was removed. */
    void onTimeChanged(long remainTime, int mode);
}
