package com.zenrivio.android.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.zenrivio.android.framework.AppStart;
import com.zenrivio.android.network.NetworkChangesReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BroadcastFanOutTest {
    static class Recorder extends BroadcastReceiver {
        volatile Intent received;

        @Override
        public void onReceive(Context context, Intent intent) {
            received = intent;
        }
    }

    @Test
    public void namedBroadcastReachesOnlyTheListenersOfItsName() throws Exception {
        AppStart.restart();
        Application app = RuntimeEnvironment.getApplication();
        Recorder connectivity = new Recorder();
        Recorder charging = new Recorder();
        BroadcastManagerDelegate manager = new BroadcastManagerDelegate(app);
        manager.registerReceiver2("connectivity", connectivity, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        manager.registerReceiver2("charging", charging, new IntentFilter(Intent.ACTION_POWER_CONNECTED));

        // The entry receiver's work, as BroadcastDispacther runs it: by the receiver's port.
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        final Intent work = new Intent(app, BroadcastDispacther.class)
                .putExtra("mfe.broadcast.port", NetworkChangesReceiver.class.getName())
                .putExtra("mfe.broadcast.intent", change);
        final BroadcastDispacther dispatcher = Robolectric.setupService(BroadcastDispacther.class);
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                dispatcher.onHandleWork(work);
            }
        });
        worker.start();
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(10);
        }

        assertEquals(ConnectivityManager.CONNECTIVITY_ACTION, connectivity.received.getAction());
        assertNull(charging.received);
    }
}
