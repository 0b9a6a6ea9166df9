package com.lorberia.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.Node;
import com.lorberia.commad_parser.WearCommandParser;
import commandserver.CommandServerStandIn;
import com.zenrivio.commandService.ServerCommandService;
import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.wsstorage.StateManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.android.framework.FrameworkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WearableCommandsTest {
    /** A watch near the phone, as the data layer tells the listener service of it. */
    public static Node watch() {
        return new Node() {
            public String getId() {
                return "watch-1";
            }

            public String getDisplayName() {
                return "Watch";
            }

            public boolean isNearby() {
                return true;
            }
        };
    }

    /** The watch's side of the data layer. */
    public static class Watch extends WearableListenerService {
        public static int action = -1;
        /** Every action received, in order. */
        public static final java.util.List<Integer> actions = new java.util.concurrent.CopyOnWriteArrayList<>();

        @Override
        public void onDataChanged(DataEventBuffer events) {
            for (DataEvent event : events) {
                action = DataMapItem.fromDataItem(event.getDataItem()).getDataMap().getInt("action");
                actions.add(action);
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
        for (int i = 0; i < 1000 && Watch.action != 8; i++) {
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

    private static String located;

    /** Runs the server command service that the app started until the stand-in server has the watch's status. */
    private static org.json.JSONObject sentStatus(Application app, CommandServerStandIn server) throws Exception {
        server.commands.clear();
        for (int i = 0; i < 100 && server.commands.isEmpty(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (started.getComponent() != null && started.getComponent().getClassName().equals(GeoResolverService.class.getName())) {
                    located = started.getStringExtra("loc");
                } else if (QuaveVexIntents.SEND_CMDS_TO_SERVER.toString().equals(started.getAction())) {
                    Robolectric.buildService(ServerCommandService.class, started).create().startCommand(0, 1);
                }
            }
            Thread.sleep(50);
        }
        String wst = server.commands.get(0).replaceAll("^wr\\?.*wst=([^&]*).*", "$1");
        return new org.json.JSONArray(java.net.URLDecoder.decode(wst, "UTF-8")).getJSONObject(0);
    }

    @Test
    public void aWatchConnectingSendsItsStatusToTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        CommandServerStandIn server = new CommandServerStandIn("#W", "K1", "secret");
        try {
            server.configure(app).setValue(ConfigManager.Configuration.WATCH_MANAGER_DISCONNECT, "true");
            StateManager.getInstance(app).setRegistrationComplete(true);
            Node watch = watch();
            MMSWearableListenerService listener = Robolectric.buildService(MMSWearableListenerService.class).create().get();
            listener.onPeerConnected(watch);
            org.json.JSONObject status = sentStatus(app, server);
            assertEquals("watch-1 1", status.getString("id") + " " + status.getString("st"));
            // a disconnect also looks for where the watch was left
            LocationManager locations = app.getSystemService(LocationManager.class);
            shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(48.85);
            fix.setLongitude(2.35);
            shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
            listener.onPeerDisconnected(watch);
            assertEquals("0", sentStatus(app, server).getString("st"));
            // the address resolver gets the phone's fix (cid,lac,mcc,mnc,lat,lon,acc)
            assertEquals("48.85,2.35", located.split(",")[4] + "," + located.split(",")[5]);
        } finally {
            server.stop();
        }
    }
}
