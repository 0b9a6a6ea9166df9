package com.zenrivio.so.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.batteryadvisor.storage.BaConfig;
import com.zenrivio.so.batch.BatchOptimizeManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OneTapOptimizeTest {
    @Test
    public void optimizeClearsMemoryAndStorageAndSetsTheBatterySettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ContentResolver resolver = app.getContentResolver();
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 200);
        File junk = new File(app.getCacheDir(), "junk.bin");
        FileOutputStream out = new FileOutputStream(junk);
        out.write(new byte[4096]);
        out.close();
        RunningAppProcessInfo other = new RunningAppProcessInfo("com.other", 1, new String[] {"com.other"});
        other.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(other));

        final List<String> progress = new ArrayList<>();
        final CountDownLatch ended = new CountDownLatch(1);
        final long[] freed = {0};
        BatchOptimizeManager.getInstance(app).addListener(new BatchOptimizeManager.OptimizeListener() {
            public void onStarted(BatchOptimizeManager.OptimizeOptions options) {}
            public void onProgress(BatchOptimizeManager.OptimizeOptions options, String item) { progress.add(item); }
            public void onEnded(BatchOptimizeManager.OptimizeOptions options, BatchOptimizeManager.OptimizeResult result) {
                freed[0] = result.timeLeft;
                ended.countDown();
            }
        });
        // No items given: the licensed features and the storage permission decide.
        Robolectric.buildService(BAService.class).create().get().onHandleIntent(new Intent());
        assertTrue(ended.await(30, TimeUnit.SECONDS));

        assertEquals(76, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 0));
        assertEquals("com.other", shadowOf(am).getBackgroundPackage());
        assertFalse(junk.exists());
        assertTrue(freed[0] >= 4096);
        assertTrue(progress.containsAll(java.util.Arrays.asList("brightness", "timeout", "mc", "sc")));
        for (int i = 0; i < 400 && BaConfig.getLong(app, "last extend manual") == 0; i++) Thread.sleep(50);
        assertTrue(BaConfig.getLong(app, "last extend manual") > 0);
    }
}
