package com.zenrivio.assistant.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.assistant.storage.AssistantStorage;
import com.zenrivio.floatingwindow.HomeScreenDeciderTest;
import com.zenrivio.monitor.MMSAccessibilityService;
import com.zenrivio.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FloatingIconTest {
    static List<View> windows(Application app) {
        ShadowWindowManagerImpl wm = (ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(
                app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    static View iconWindow(Application app) {
        for (View v : windows(app)) {
            if (v.getClass() == android.widget.FrameLayout.class && v.findViewById(R.id.remove_container) == null) {
                return v;
            }
        }
        return null;
    }

    static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
    }

    @Test
    public void iconShowsOnTheHomeScreenOpensItsWindowAndIsRemovedOnTheTrash() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FrameworkManager.getInstance(app).awaitInitialization();
        MMSAccessibilityService service = HomeScreenDeciderTest.launcherAndAccessibility(app);

        FloatingWindowManager.getInstance(app).start();
        idle(5);
        assertEquals(null, iconWindow(app));
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.example.launcher");
        event.setClassName("com.example.launcher.Launcher");
        service.onAccessibilityEvent(event);
        for (int i = 0; i < 1000 && iconWindow(app) == null; i++) {
            idle(1);
        }
        View icon = iconWindow(app);
        assertTrue(icon != null);

        // A tap opens the big window beside the icon.
        int before = windows(app).size();
        touch(icon, MotionEvent.ACTION_DOWN, 10, 10);
        touch(icon, MotionEvent.ACTION_UP, 10, 10);
        idle(3);
        assertTrue(windows(app).size() > before);

        // Dragged onto the trash, the icon goes away for good.
        touch(icon, MotionEvent.ACTION_DOWN, 10, 10);
        touch(icon, MotionEvent.ACTION_MOVE, 300, 300);
        View trash = null;
        for (View v : windows(app)) {
            if (v.findViewById(R.id.remove_container) != null) {
                trash = v;
            }
        }
        assertTrue(trash != null);
        trash.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        trash.layout(0, 0, 1000, trash.getMeasuredHeight());
        View bin = trash.findViewById(R.id.remove_container);
        int[] at = new int[2];
        bin.getLocationOnScreen(at);
        touch(icon, MotionEvent.ACTION_MOVE, at[0] + bin.getWidth() / 2, at[1] + bin.getHeight() / 2);
        touch(icon, MotionEvent.ACTION_UP, at[0] + bin.getWidth() / 2, at[1] + bin.getHeight() / 2);
        for (int i = 0; i < 1000 && !AssistantStorage.getBoolean(app, "float_window_removed", false); i++) {
            idle(1);
        }
        assertTrue(AssistantStorage.getBoolean(app, "float_window_removed", false));
        assertEquals(null, iconWindow(app));
    }
}
