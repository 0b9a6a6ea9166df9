package com.zenrivio.android.battery;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

/** Test helper: sends the system's battery broadcast and lets the main looper deliver it. */
public final class BatteryBroadcasts {
    private BatteryBroadcasts() {
    }

    public static void send(Context context, int level, int plugged, int status) {
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level)
                .putExtra("scale", 100).putExtra("plugged", plugged).putExtra("status", status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Charging while plugged, discharging otherwise. */
    public static void send(Context context, int level, int plugged) {
        send(context, level, plugged, plugged > 0 ? BatteryManager.BATTERY_STATUS_CHARGING
                : BatteryManager.BATTERY_STATUS_DISCHARGING);
    }
}
