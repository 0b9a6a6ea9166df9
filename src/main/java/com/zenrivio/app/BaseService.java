package com.zenrivio.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A started service of the app; it does not bind.
 */
public abstract class BaseService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
