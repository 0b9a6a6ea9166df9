package com.zenrivio.assistant.monitor;

import android.app.ActivityManager;
import android.content.Context;

import com.zenrivio.floatingwindow.StatusManager;

/**
 * Memory use ("memory_usage"): Reminding from 80 per cent used, else Safe; checked each minute.
 */
public class MemoryStatusMonitor extends CheckUpManager.Monitor {
    public MemoryStatusMonitor(Context context, int id) {
        super(context, id, "memory_usage");
    }

    @Override
    public String getFeatureId(Context context) {
        return "mc";
    }

    @Override
    protected void onActivated() {
        CheckUpManager.getInstance(context).schedule(this, 60000L);
    }

    @Override
    void check() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        long used = memory.totalMem > 0 ? (memory.totalMem - memory.availMem) * 100 / memory.totalMem : 0;
        setStatus(used >= 80 ? StatusManager.Status.Reminding : StatusManager.Status.Safe);
    }
}
