package com.zenrivio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The app's receivers: each broadcast goes to handleBroadcast. */
public abstract class BaseReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        handleBroadcast(context, intent);
    }

    protected abstract void handleBroadcast(Context context, Intent intent);
}
