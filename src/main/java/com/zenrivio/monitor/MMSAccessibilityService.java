package com.zenrivio.monitor;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's accessibility service: it hands each accessibility event, and its own start and stop,
 * to the listeners added here (MMSAccessibilityManager, which passes them on to its own).
 */
public class MMSAccessibilityService extends AccessibilityService {

    public interface AccessibilityListener {
        void onAccessibilityEventReceived(AccessibilityEvent event);

        void onAccessibilityServiceStatusChanged(boolean enabled);
    }

    private static final CopyOnWriteArrayList<AccessibilityListener> listeners = new CopyOnWriteArrayList<AccessibilityListener>();

    public static void addListener(AccessibilityListener listener) {
        listeners.addIfAbsent(listener);
    }

    public static void removeListener(AccessibilityListener listener) {
        listeners.remove(listener);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        for (AccessibilityListener l : listeners) {
            l.onAccessibilityServiceStatusChanged(true);
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        for (AccessibilityListener l : listeners) {
            l.onAccessibilityEventReceived(event);
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        for (AccessibilityListener l : listeners) {
            l.onAccessibilityServiceStatusChanged(false);
        }
        super.onDestroy();
    }
}
