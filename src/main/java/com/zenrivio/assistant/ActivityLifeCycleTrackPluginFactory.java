/*
 * Supplies per-activity lifecycle callbacks that record the status bar height for the floating
 * window. createCallbacks gives each activity a new TrackingPlugin. When that activity pauses, a
 * task posted to the UI thread handler reads the window's visible display frame. If
 * FloatingWindowManager has no height yet, the top of that frame is stored as the height.
 */
package com.zenrivio.assistant;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;

import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.ActivityCallbacksFactory;
import com.zenrivio.app.ActivityLifecycleCallbacks;
import com.zenrivio.app.BaseActivityLifecycleCallbacks;
import com.zenrivio.assistant.ui.FloatingWindowManager;

/**
 * @class ActivityLifeCycleTrackPluginFactory
 *
 * 处理 Activity 的生命周期
 * 
 */
public class ActivityLifeCycleTrackPluginFactory implements ActivityCallbacksFactory {

    public ActivityLifeCycleTrackPluginFactory(Context context, AttributeSet attrs) {

    }

    public static class TrackingPlugin extends BaseActivityLifecycleCallbacks {

        @Override
        public void onActivityPaused(final Activity activity) {
            super.onActivityPaused(activity);
            // The measurement runs later on the UI thread handler, not inside the pause callback;
            // the task keeps the activity reachable until it runs.
            UiThread.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    updateTopInset(activity);
                }
            });
        }

        @Override
        public void onActivityStopped(Activity activity) {
            super.onActivityStopped(activity);
        }
    }

    /**
     * Measures only while the stored height is 0, so the first positive reading is kept; e.g. a
     * frame top of 63 stores 63, while a top of 0 stores nothing and is measured again on the next
     * pause.
     */
    private static void updateTopInset(Activity activity) {
        if (activity != null && FloatingWindowManager.getInstance(activity).getStatusBarHeight() == 0) {
            Window window = activity.getWindow();
            if (window == null) {
                return;
            }

            View decorView = window.getDecorView();
            if (decorView == null) {
                return;
            }

            Rect rect = new Rect();
            decorView.getWindowVisibleDisplayFrame(rect);
            if (rect.top > 0) {
                FloatingWindowManager.getInstance(activity).setStatusBarHeight(rect.top);
            }
        }
    }

    /**
     * 创建一个给定的回调
     *
     */
    @Override
    public ActivityLifecycleCallbacks createCallbacks(Activity activity) {
        Log2.debug("AssistantActivityPlugin", "createPlugin..");
        // A new callbacks object per activity; it carries no state of its own.
        return new TrackingPlugin();
    }
}
