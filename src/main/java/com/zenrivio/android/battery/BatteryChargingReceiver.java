/*
 * Declares a charging receiver that adds nothing to its EntryReceiver base.
 */
package com.zenrivio.android.battery;

import com.zenrivio.android.broadcast.EntryReceiver;

public class BatteryChargingReceiver extends EntryReceiver
{
}
