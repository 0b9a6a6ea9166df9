package com.zenrivio.ransomware;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while the virus scan protection is on or a ransomware app was found; an intent with the
 * extra "intent_name_stop_self" stops it.
 */
public class RansomwareService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra("intent_name_stop_self", false)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
