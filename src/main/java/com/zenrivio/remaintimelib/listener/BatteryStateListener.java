package com.zenrivio.remaintimelib.listener;

public interface BatteryStateListener {
    void onBatteryFullyCharged();

    void onBatteryLowChanged(boolean isLow);
}
