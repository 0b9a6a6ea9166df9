/*
 * Acts as a singleton WindowManager that places callers' views under one shared window token. The
 * first view added creates an invisible full-screen View on a dedicated HandlerThread. addView
 * then blocks for up to four seconds until that View attaches or fails to add, and takes its
 * window token. Each added view is stamped with that token and a sub-window or overlay type, and
 * is tracked in viewHolders. When the last tracked view is removed, the token view is removed on
 * the handler thread and the token is cleared. Methods that aren't part of this scheme pass
 * straight through to the system WindowManager.
 */
package com.zenrivio.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.zenrivio.android.diagnostics.Log2;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ToastWindowManager implements WindowManager {
    private static ToastWindowManager sInstance;
    private View toastView;
    private Handler handler;
    /**
     * Written by whichever thread ran getToken, and read by addView and updateViewLayout. It is
     * null until a token is obtained, and again after destroyToken.
     */
    private volatile IBinder windowToken;
    /**
     * Guarded by lock. Its size is the count that decides when the token is created (the first
     * view) and destroyed (the last view).
     */
    private List<View> viewHolders = new ArrayList<View>();
    /**
     * Guards viewHolders and serves as the monitor for the handshake between getToken and the
     * handler thread.
     */
    final Object lock = new Object();
    private final WindowManager windowManager;
    private Context appContext;

    private ToastWindowManager(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        appContext = context.getApplicationContext();
    }

    /**
     * Returns the new size, so a result of 1 tells addView that this is the first view.
     */
    private int addViewHolder(View view) {
        viewHolders.add(view);
        return viewHolders.size();
    }

    static synchronized ToastWindowManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ToastWindowManager(context);
        }
        return sInstance;
    }

    /**
     * Posts the removal of the token view instead of removing it directly, so the view is removed
     * on the handler thread that added it. The fields are cleared at once.
     */
    private void destroyToken() {
        try {
            removeViewAsync(toastView);
        } catch (Exception e) {
            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(TAG, "destroyToken remove the view failed", e);
            }
        }
        windowToken = null;
        toastView = null;
    }

    private boolean containsView(View view) {
        int index = viewHolders.indexOf(view);
        return index >= 0;
    }

    private int removeViewHolder(View view) {
        viewHolders.remove(view);
        return viewHolders.size();
    }

    private static final String TAG = "ToastWindowManager";

    private void dumpLeakInfo() {
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            StringBuilder builder = new StringBuilder();
            builder.append("Memory leak information, view holders info:").append('\n');
            builder.append("size is ").append(viewHolders.size()).append('\n');
            for (View view : viewHolders) {
                builder.append(view.toString()).append('\n');
            }
            Log2.debug(TAG, builder.toString());
        }
    }

    /**
     * handler exists whenever this runs from destroyToken, because the first view's addView called
     * getToken, and getToken creates it.
     */
    private void removeViewAsync(final View view) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    windowManager.removeViewImmediate(view);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Called with lock held. The wait below releases the monitor, which lets the handler thread's
     * synchronized blocks run and signal the result.
     */
    void getToken() {
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "getToken ");
        }
        // The HandlerThread is created once and reused for every later token, and is never stopped
        // here.
        if (handler == null) {
            HandlerThread t = new HandlerThread("ToastTokenManager");
            t.start();
            handler = new Handler(t.getLooper());
        }
        final View toast = new View(appContext);
        final AtomicBoolean added = new AtomicBoolean(false);
        handler.post(new Runnable() {

            @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
            @Override
            public void run() {
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    params.type = WindowManager.LayoutParams.TYPE_TOAST;
                }
                params.format = PixelFormat.RGBA_8888;
                params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
                params.gravity = Gravity.LEFT | Gravity.TOP;
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                params.x = 0;
                params.y = 0;
                params.windowAnimations = android.R.style.Animation;

                // Sets the hideTimeoutMilliseconds field to Long.MAX_VALUE if it can be found by
                // reflection. Any failure is ignored, and the params are used as they are.
                try {
                    Field field = WindowManager.LayoutParams.class
                            .getField("hideTimeoutMilliseconds");
                    field.setAccessible(true);
                    field.setLong(params, Long.MAX_VALUE);
                } catch (Exception e) {
                }
                try {
                    windowManager.addView(toast, params);
                } catch (Exception e) {
                    if (Log2.isLoggable(TAG, Log.DEBUG)) {
                        Log2.debug(TAG, "add view failed!");
                    }

                    // A failed add also signals the waiter, so the caller does not sit out the
                    // full four seconds. Success is judged later from the view's token, not from
                    // this flag.
                    synchronized (lock) {
                        added.set(true);
                        lock.notifyAll();
                        return;
                    }
                }
                toast.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                    }

                    @Override
                    public void onViewAttachedToWindow(View v) {
                        if (Log2.isLoggable(TAG, Log.DEBUG)) {
                            if (v != null) {
                                Log2.debug(TAG, "token is achieved！" + v.getWindowToken());
                            }
                            Log2.debug(TAG, "the thread name is " + Thread.currentThread().getName());
                        }
                        // The token exists only once the view is attached, so this listener,
                        // rather than the return from addView, is the success signal.
                        synchronized (lock) {
                            added.set(true);
                            lock.notifyAll();
                        }

                    }
                });

            }
        });

        // The loop handles spurious wakeups. It exits once added is set, or once 4000 ms have
        // passed since entry. Interrupts are swallowed, so they neither end the wait early nor
        // extend it.
        synchronized (lock) {
            long now = SystemClock.elapsedRealtime();
            while (!added.get()) {
                try {
                    lock.wait(4000);
                } catch (InterruptedException e) {
                }
                if (SystemClock.elapsedRealtime() - now >= 4000l){
                    break;
                }
            }
        }
        // If the view never attached within the timeout, getWindowToken is null, and the shared
        // state is reset through destroyToken.
        if (toast.getWindowToken() != null) {
            toastView = toast;
            windowToken = toastView.getWindowToken();
            return;
        } else {
            destroyToken();
        }
    }

    @Override
    public void addView(View view, ViewGroup.LayoutParams params) {
        // Params that are not WindowManager.LayoutParams are neither added nor tracked.
        if (params instanceof WindowManager.LayoutParams) {
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) params;
            synchronized (lock) {
                // A duplicate add returns before touching the system WindowManager, so each view
                // is counted once.
                if (containsView(view)) {
                    if (Log2.isLoggable(TAG, Log.DEBUG)) {
                        Log2.debug(TAG, "the view is already added!");
                    }
                    return;
                }
                int holders = addViewHolder(view);
                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "add view of " + view);
                }
                dumpLeakInfo();
                // Only the first view fetches a token. The later ones reuse the current
                // windowToken, which may be null if that fetch failed.
                if (holders == 1) {
                    getToken();
                }
            }
            // Every view is stamped with the shared token. Before Android O, the type is set to a
            // sub-panel, a sub-window type that attaches to the token view's window. From O on, it
            // uses the overlay type.
            layoutParams.token = windowToken;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
            }
            try {
                windowManager.addView(view, layoutParams);
            } catch (Exception e) {
                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "add the view or get token failed", e);
                }
                // Undoes the holder count, so a failed add does not keep the token alive.
                removeView(view);
            }
        }
    }

    @Override
    public Display getDefaultDisplay() {
        return windowManager.getDefaultDisplay();
    }

    @Override
    public void removeView(View view) {
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "remove view of " + view);
        }
        try {
            windowManager.removeView(view);
        } catch (Exception e) {
        }
        synchronized (lock) {
            // containsView guards against removing a view that was never added, so an unknown view
            // can't drive the count to zero and destroy a token still in use.
            if (containsView(view) && removeViewHolder(view) == 0) {
                destroyToken();
            }
        }
        if (Log2.isLoggable(TAG, Log.DEBUG)) {
            Log2.debug(TAG, "the view holder size is " + viewHolders.size());
            dumpLeakInfo();
        }
    }

    @Override
    public void removeViewImmediate(View view) {
        try {
            windowManager.removeViewImmediate(view);
        } catch (Exception e) {
        }
        synchronized (lock) {
            if (containsView(view) && removeViewHolder(view) == 0) {
                destroyToken();
            }
        }
        dumpLeakInfo();
    }

    @Override
    public void updateViewLayout(View view, ViewGroup.LayoutParams params) {
        if (params instanceof WindowManager.LayoutParams) {
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) params;
            // Caller params may lack the token, so it and the type are applied again before every
            // update, the same as in addView.
            layoutParams.token = windowToken;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
            }

            try {
                windowManager.updateViewLayout(view, params);
            } catch (Exception e) {
                if (Log2.isLoggable(TAG, Log.DEBUG)) {
                    Log2.debug(TAG, "updateViewLayout failed", e);
                }
            }
        }
    }

    /**
     * Passes straight through to the system WindowManager.
     */
    public void requestAppKeyboardShortcuts(WindowManager.KeyboardShortcutsReceiver receiver, int deviceId) {
        windowManager.requestAppKeyboardShortcuts(receiver, deviceId);
    }

    public android.graphics.Region getCurrentImeTouchRegion() {
        return windowManager.getCurrentImeTouchRegion();
    }
}
