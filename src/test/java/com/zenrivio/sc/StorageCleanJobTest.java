package com.zenrivio.sc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.zenrivio.cleaner.storage.CleanData.CleanItem;
import com.zenrivio.cleaner.storage.CleanData.CleanProgress;
import com.zenrivio.cleaner.storage.CleanerJob;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageCleanJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static File file(File dir, String name, int size) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[size]);
        out.close();
        return f;
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    @Test
    public void scanFindsTheJunkThenCleanFreesItAndOpensTheAfterTaskScreen() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File ext = Environment.getExternalStorageDirectory();
        File cache = file(app.getCacheDir(), "c.bin", 1000);
        File thumb = file(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), ".thumbnails/t.jpg", 500);
        File tmp = file(ext, "notes/y.tmp", 300);
        File keep = file(ext, "notes/keep.txt", 50);
        File download = file(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "d.pdf", 200);

        final StorageCleanManager mgr = CleanManager.getInstance(app).getStorageManager();
        final StorageCleanManager.ScanController scan = mgr.getScanner();
        waitFor(() -> !mgr.isPending("app.cache") && !mgr.isPending("ext.thumbnail")
                && !mgr.isPending("ext.temp") && !mgr.isPending("ext.sysdownload"));
        Map<String, List<CleanItem>> found = scan.scanner.getResults();
        assertEquals(tmp.getAbsolutePath(), found.get("ext.temp").get(0).path);
        assertEquals(2000, scan.scanner.getStatistics().foundSize);
        assertTrue(cache.exists() && thumb.exists() && tmp.exists() && download.exists());

        final long[] freed = {-1};
        mgr.startClean(found, new StorageCleanManager.CleanListener() {
            public void onCleanStart(CleanerJob job) {}
            public void onCleanProgress(CleanerJob job, CleanProgress progress) {}
            public void onCleanFinish(CleanerJob job, Map<String, List<CleanItem>> cleaned) {
                freed[0] = job.getCleanedBytes();
            }
        });
        waitFor(() -> freed[0] >= 0);
        assertEquals(2000, freed[0]);
        assertFalse(cache.exists() || tmp.exists() || download.exists());
        assertTrue(keep.exists());
        for (int i = 0; i < 1000 && shadowOf(app).getBroadcastIntents().isEmpty(); i++) Thread.sleep(20);
        Intent after = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(5, after.getIntExtra("after_task_ad_screen", 0));
        assertEquals("2.0 KB", after.getStringExtra("after_task_ad_storage_size_freed"));
    }
}
