package com.ixsarix.core.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.google.android.gms.wearable.Node;
import com.lorberia.service.WearableCommandsTest;
import com.google.android.gms.wearable.Wearable;
import com.ixsarix.core.SystemEventsTest;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.utils.QuaveVexIntents;
import com.lorberia.commad_parser.WearCommandParser;
import com.lorberia.service.MMSWearableListenerService;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/** The watch going out of reach, and its lock and alarm commands, lock the device and sound the alarm. */
@RunWith(RobolectricTestRunner.class)
public class WearableLockTest {
    private Application app;

    /** Runs the command execution service that the app started (as Android resolves it) and returns the lock start. */
    private Intent runCommandService() {
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!QuaveVexIntents.COMMAND_EXECUTION_SERVICE.toString().equals(started.getAction()));
        assertEquals(CommandExecutionService.class.getName(),
                app.getPackageManager().resolveService(started, 0).serviceInfo.name);
        Robolectric.buildService(CommandExecutionService.class, started).create().startCommand(0, 1);
        return shadowOf(app).getNextStartedService();
    }

    /** The watch sends a command; the app's parser passes it on. */
    private Intent watchCommand(int code) throws Exception {
        Wearable.MessageApi.sendMessage(null, "phone", "/command/" + code, null);
        Intent parse = shadowOf(app).getNextStartedService();
        Method handle = WearCommandParser.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(Robolectric.buildService(WearCommandParser.class, parse).create().get(), parse);
        return runCommandService();
    }

    @Test
    public void aWatchOutOfReachLocksWithTheAlarmAndTheWatchLocksAndSoundsTheAlarm() throws Exception {
        app = SystemEventsTest.activatePaid();
        AppConfigStore.getInstance(app).setStoredLockCommand("");
        ConfigManager.getInstance(app).setValue(ConfigManager.Configuration.WATCH_MANAGER_DISCONNECT, "true");
        ConfigManager.getInstance(app).setValue(ConfigManager.Configuration.WATCH_MANAGER_THROTTLE_TIME_MILLI_SECS, "0");
        StateManager.getInstance(app).setBooleanPref("WearLockDeviceEnabled", true);
        StateManager.getInstance(app).setBooleanPref("WearSoundEnabled", true);
        MMSWearableListenerService listener = Robolectric.buildService(MMSWearableListenerService.class).create().get();
        Node watch = WearableCommandsTest.watch();
        listener.onPeerConnected(watch);
        listener.onPeerDisconnected(watch);
        shadowOf(Looper.getMainLooper()).idle();
        Intent lock = runCommandService();
        assertEquals("9", lock.getStringExtra("lr"));
        assertEquals("1", lock.getStringExtra("a"));

        assertEquals("10", watchCommand(11).getStringExtra("lr"));
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        watchCommand(9);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        watchCommand(10);
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }
}
