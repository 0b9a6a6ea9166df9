/*
 * Implements WindowManager by forwarding each call to a delegate chosen once at construction. The
 * delegate is the system window service, or the ToastWindowManager instance for the context when
 * useSystemManager is false. isCompatDelegate tells callers which of the two they got.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class WindowManagerWrapper implements WindowManager {
    private WindowManager delegate;

    public WindowManagerWrapper(Context context, boolean useSystemManager) {
        if(useSystemManager) {
            // "window" is the value of Context.WINDOW_SERVICE.
            this.delegate = (WindowManager)context.getSystemService("window");
        } else {
            this.delegate = ToastWindowManager.getInstance(context);
        }

    }

    public boolean isCompatDelegate() {
        return this.delegate instanceof ToastWindowManager;
    }

    public void addView(View view, ViewGroup.LayoutParams params) {
        this.delegate.addView(view, params);
    }

    public Display getDefaultDisplay() {
        return this.delegate.getDefaultDisplay();
    }

    public void removeView(View view) {
        this.delegate.removeView(view);
    }

    public void removeViewImmediate(View view) {
        this.delegate.removeViewImmediate(view);
    }

    public void updateViewLayout(View view, ViewGroup.LayoutParams params) {
        this.delegate.updateViewLayout(view, params);
    }

    public void requestAppKeyboardShortcuts(WindowManager.KeyboardShortcutsReceiver receiver, int deviceId) {
        this.delegate.requestAppKeyboardShortcuts(receiver, deviceId);
    }

    public android.graphics.Region getCurrentImeTouchRegion() {
        return this.delegate.getCurrentImeTouchRegion();
    }
}
