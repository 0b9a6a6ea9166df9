package com.zenrivio.android.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventPostponerTest {
    static Intent handled;

    public static class RecordingReceiver extends PostponableReceiver {
        @Override
        protected void handleBroadcast(Context appContext, Intent intent) {
            handled = intent;
        }
    }

    @Test
    public void broadcastBeforeTheFrameworkIsHeldAndResentOnceItIsReady() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.forgetFramework();
        FrameworkManager framework = FrameworkManager.getInstance(app);
        handled = null;
        Intent original = new Intent("test.ACTION_EARLY");

        new RecordingReceiver().onReceive(app, original);
        assertNull(handled);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertEquals(EventPostponer.class.getName(), jobs.getPendingJob(100).getService().getClassName());

        // The application starts its framework; the postponer's work then re-sends the broadcast.
        app.onCreate();
        framework.awaitInitialization();
        Intent work = new Intent(app, EventPostponer.class)
                .putExtra("mfe.postpone.comp", new ComponentName(app, RecordingReceiver.class))
                .putExtra("mfe.postpone.intent", original);
        Robolectric.setupService(EventPostponer.class).onHandleWork(work);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent resent = sent.get(sent.size() - 1);
        assertEquals(RecordingReceiver.class.getName(), resent.getComponent().getClassName());

        new RecordingReceiver().onReceive(app, resent);
        assertNotNull(handled);
        assertEquals("test.ACTION_EARLY", handled.getAction());
    }
}
