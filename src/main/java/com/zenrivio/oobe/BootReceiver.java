/*
 * Broadcast receiver that, once the device finishes booting, clears the background flag kept by
 * RegPolicyManager; any other broadcast action is only logged.
 */
package com.zenrivio.oobe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.registration.storage.RegPolicyManager;

public final class BootReceiver extends BroadcastReceiver {

    public BootReceiver() {
    }

    /**
     * called when boot complete
     * reset all bg flags
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Log2.isLoggable("BootReceiver", Log.DEBUG)) {
            Log2.debug("BootReceiver", "onReceive called action :" + intent.getAction());
        }
        // Only the boot-completed action resets the flag, so other intents delivered to this
        // receiver leave the stored policy untouched.
        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
	        RegPolicyManager rpm = RegPolicyManager.getInstance(context);
	        Log2.debug("BootReceiver", "onReceive set bg flag false on boot");
	        rpm.setBackgroundFlag(false);
        }
    }
}
