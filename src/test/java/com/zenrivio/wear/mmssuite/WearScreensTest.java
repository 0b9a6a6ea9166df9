package com.zenrivio.wear.mmssuite;

import static com.zenrivio.android.mmssuite.SAScreensTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.lorberia.service.WearableCommandsTest;
import com.lorberia.service.MMSWearableListenerService;
import com.lorberia.service.WearableCommandsTest.Watch;
import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.app.MainActivity;
import com.zenrivio.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WearScreensTest {
    @Test
    public void mainEntryFollowsTheWatchAndItsScreenVibratesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        MMSWearableListenerService listener = Robolectric.buildService(MMSWearableListenerService.class).create().get();
        Robolectric.buildService(Watch.class).create();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent("mcafee.intent.action.main")).setup().get();
        ShadowLooper.idleMainLooper();
        View root = main.getWindow().getDecorView();
        String disconnected = app.getString(R.string.state_disconnected);
        assertNotNull(findText(root, ": " + disconnected));

        // the watch connects: the entry's status follows
        listener.onPeerConnected(WearableCommandsTest.watch());
        ShadowLooper.idleMainLooper();
        View entry = findText(root, "Watch: " + app.getString(R.string.state_connected));
        while (!entry.hasOnClickListeners()) {
            entry = (View) entry.getParent();
        }

        // the entry opens the wear screen, which shows its new-feature overlay once and vibrates the watch
        entry.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        View vibrate = root.findViewById(R.id.frame_vibrate);
        assertEquals(View.VISIBLE, vibrate.getVisibility());
        vibrate.performClick();
        for (int i = 0; i < 1000 && Watch.action != 12; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(12, Watch.action);
        assertNull(findText(root, disconnected));
    }
}
