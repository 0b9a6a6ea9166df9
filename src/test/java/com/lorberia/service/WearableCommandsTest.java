package com.lorberia.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.android.gms.wearable.Wearable;
import com.lorberia.commad_parser.WearCommandParser;
import com.zenrivio.android.framework.FrameworkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WearableCommandsTest {
    /** The watch's side of the data layer. */
    public static class Watch extends WearableListenerService {
        public static int action = -1;

        @Override
        public void onDataChanged(DataEventBuffer events) {
            for (DataEvent event : events) {
                action = DataMapItem.fromDataItem(event.getDataItem()).getDataMap().b("action");
            }
        }
    }

    private static Intent runParser(Application app, String path) throws Exception {
        shadowOf(app).clearStartedServices();
        Wearable.MessageApi.sendMessage(null, "phone", path, null);
        Intent parse = shadowOf(app).getNextStartedService();
        assertEquals(WearCommandParser.class.getName(), parse.getComponent().getClassName());
        WearCommandParser parser = Robolectric.buildService(WearCommandParser.class, parse).create().get();
        java.lang.reflect.Method handle = WearCommandParser.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(parser, parse);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void watchLockCommandAndBatteryItemReachTheListenerService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        // the data layer binds the listener service declared in the manifest
        Robolectric.buildService(MMSWearableListenerService.class).create();

        Robolectric.buildService(Watch.class).create();
        // the watch asks to lock the device (code 11), then for the settings (code 16)
        assertEquals(11, runParser(app, "/command/11").getIntExtra("wear_command_type", -1));
        runParser(app, "/command/16");
        // the sender's client connects in the background, then puts the settings item
        for (int i = 0; i < 100 && Watch.action != 8; i++) {
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertEquals(8, Watch.action);

        // the watch's battery item (action 14) is passed on
        final String[] life = {null};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                life[0] = intent.getStringExtra("batteryLife");
            }
        }, new IntentFilter("com.zenrivio.wear.Battery.Life"));
        PutDataMapRequest item = PutDataMapRequest.create("/battery/");
        item.getDataMap().putInt("action", 14);
        item.getDataMap().putString("battery_info", "62%");
        Wearable.DataApi.putDataItem(null, item.asPutDataRequest());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("62%", life[0]);
    }
}
