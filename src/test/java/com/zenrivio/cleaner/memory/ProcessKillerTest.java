package com.zenrivio.cleaner.memory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProcessKillerTest {
    private static RunningAppProcessInfo process(String pkg, int importance) {
        RunningAppProcessInfo p = new RunningAppProcessInfo(pkg, 1, new String[] {pkg});
        p.importance = importance;
        return p;
    }

    @Test
    public void killsOnlyOtherAppsBackgroundProcesses() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = 4000;
        mi.availMem = 1000;
        shadowOf(am).setMemoryInfo(mi);
        shadowOf(am).setProcesses(Arrays.asList(
                process("com.other.cached", RunningAppProcessInfo.IMPORTANCE_CACHED),
                process("com.other.front", RunningAppProcessInfo.IMPORTANCE_FOREGROUND),
                process(context.getPackageName(), RunningAppProcessInfo.IMPORTANCE_CACHED)));
        ProcessKiller.release();
        ProcessKiller pk = ProcessKiller.getInstance(context);
        assertEquals(75, pk.getUsedPercent());
        assertEquals(1, pk.getProcessCount());
        final List<String> states = new ArrayList<>();
        pk.addCleanListener(new ProcessKiller.CleanListener() {
            public void onStateChanged(ProcessKiller.CleanMemState s, ProcessKiller.CleanResult r) {
                states.add(s + (r == null ? "" : " " + r.killedCount));
            }
        });
        assertEquals(1, pk.killProcesses());
        assertEquals("com.other.cached", shadowOf(am).getBackgroundPackage());
        assertEquals("[Cleaning, CleanFinishPre 1]", states.toString());
    }
}
