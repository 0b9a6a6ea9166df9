package com.zenrivio.debug;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.zenrivio.android.diagnostics.EventTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivilegedReceiverTest {
    private static boolean recordingAfter(Application app, Intent intent) throws InterruptedException {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 1000 && !EventTracker.isRecording(); i++) {
            Thread.sleep(10);
        }
        return EventTracker.isRecording();
    }

    @Test
    public void debugExtrasActOnlyInADebuggableApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, PrivilegedReceiver.class).putExtra("mfe.debug.event", true);

        // A release app refuses the call: event recording stays off.
        assertFalse(recordingAfter(app, intent));

        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(recordingAfter(app, intent));
    }
}
