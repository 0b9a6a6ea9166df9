/*
 * Shows a content view as a sub-panel window above a parent window through WindowManagerWrapper,
 * and removes it again. The setters only store settings. show builds WindowManager.LayoutParams
 * from those settings, optionally wraps the content in a TouchInterceptLayout that draws the
 * background, and adds the resulting root view. update edits the live params and pushes them only
 * when something differs. dismiss removes the window, takes the content back out of any wrapper
 * and calls the DismissListener.
 */
package com.zenrivio.floatingwindow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;

import com.zenrivio.utils.WindowManagerWrapper;
import com.zenrivio.widget.PopupContainer;

public class FloatingPopup {
    private Context context;

    private WindowManagerWrapper windowManager;
    /**
     * rootView is the view actually added to the window manager: the wrapper when a background is
     * set, otherwise the content view itself. It is null before the first show and after each
     * dismiss.
     */
    private View rootView, anchorView;
    private DismissListener dismissListener;

    /**
     * Size set through setWidth/setHeight and copied into the params by show; if neither setter is
     * called, both stay 0.
     */
    private int width;
    private int height;
    private int currentWidth;
    private int currentHeight;
    private boolean shown;
    /**
     * applyFlags reads these fields on every show and update, so a setter takes effect on the next
     * of those calls.
     */
    private boolean touchModal = true;
    private boolean watchOutsideTouch = false;
    private boolean limitToScreen = true;
    private boolean focusable;
    private boolean notFocusable;
    private int animationStyle;
    /**
     * When negative, update uses these instead of the requested size; at their default of 0 the
     * requested size is used.
     */
    private int fixedWidth;
    private int fixedHeight;
    private Drawable background;

    /**
     * Used only when a background is set; besides drawing it, this layout turns a completed Back
     * press and touches outside its bounds into dismiss().
     */
    private class TouchInterceptLayout extends FrameLayout implements PopupContainer.IFloatingWindowContainer {
        public TouchInterceptLayout(Context context) {
            super(context);
        }

        @Override
        public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
            super.onPopulateAccessibilityEvent(event);
            event.setClassName(getClass().getName());
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            boolean handled = true;

            // Back dismisses on release, not on press. The first ACTION_DOWN only starts tracking
            // and is reported as handled, and the matching uncanceled ACTION_UP dismisses.
            // Repeated downs, other ups and the case with no dispatcher state go through normal
            // dispatch.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (getKeyDispatcherState() == null) {
                    handled = super.dispatchKeyEvent(event);
                } else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    KeyEvent.DispatcherState state = getKeyDispatcherState();
                    if (state != null) {
                        state.startTracking(event, this);
                    }
                } else {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        KeyEvent.DispatcherState state = getKeyDispatcherState();
                        if (state != null && state.isTracking(event) && !event.isCanceled()) {
                            dismiss();
                            return handled;
                        }
                    }
                    handled = super.dispatchKeyEvent(event);
                }
            } else {
                handled = super.dispatchKeyEvent(event);
            }

            return handled;
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouchEvent(MotionEvent event) {
            boolean handled = true;

            int x = (int) event.getX();
            int y = (int) event.getY();

            // A press outside the layout's own bounds dismisses, for example x = -5 or y equal to
            // getHeight(). ACTION_OUTSIDE only arrives when the window has
            // FLAG_WATCH_OUTSIDE_TOUCH, which applyFlags sets after setWatchOutsideTouch(true).
            if ((event.getAction() == MotionEvent.ACTION_DOWN) && ((x < 0) || (x >= getWidth()) || (y < 0) || (y >= getHeight()))) {
                dismiss();
            } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                dismiss();
            } else {
                handled = super.onTouchEvent(event);
            }

            return (handled);
        }
    }

    public FloatingPopup(View contentView, WindowManagerWrapper wm) {
        this.anchorView = contentView;
        this.windowManager = wm;

        // context is always null at this point, so it is taken from the content view; with a null
        // content view it stays null and show does nothing.
        if ((context == null) && (this.anchorView != null)) {
            context = this.anchorView.getContext();
        }
    }

    /**
     * Builds the base params with top-left gravity, a translucent format and the sub-panel type,
     * which attaches the window to the parent window named by token; show then overrides gravity,
     * position and size.
     */
    private WindowManager.LayoutParams createLayoutParams(IBinder token) {
        WindowManager.LayoutParams result = new WindowManager.LayoutParams();

        result.gravity = Gravity.TOP | Gravity.LEFT;
        result.flags = applyFlags(result.flags);
        result.format = PixelFormat.TRANSLUCENT;
        result.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
        result.token = token;
        result.windowAnimations = animationStyle;

        result.setTitle("PopupWindow:" + Integer.toHexString(hashCode()));

        return (result);
    }

    /**
     * A fresh wrapper is created on every show. If context or windowManager is null, rootView is
     * left as it was.
     */
    private void wrapInContainer(WindowManager.LayoutParams params) {
        if ((anchorView != null) && (context != null) && (windowManager != null)) {
            if (background != null) {
                TouchInterceptLayout layout = new TouchInterceptLayout(context);
                FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                layout.setBackgroundDrawable(background);
                layout.addView(anchorView, frameParams);
                rootView = layout;
            } else {
                rootView = anchorView;
            }   
        }
    }

    private int applyFlags(int flags) {
        // clear the flags this popup manages itself, then set them from the current state
        int flag = flags & ~262456;

        if (!focusable)
            flag |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        if (!touchModal)
            flag |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        if (watchOutsideTouch)
            flag |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        if (!limitToScreen)
            flag |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        if (notFocusable)
            flag |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        return (flag);
    }

    /**
     * Returns at once unless shown with a root view, so a second call does nothing. The finally
     * block still unwraps, clears rootView and notifies the listener when removeViewImmediate
     * throws, and the exception then propagates.
     */
    public void dismiss() {
        if (shown && (rootView != null)) {
            shown = false;

            try {
                windowManager.removeViewImmediate(rootView);
            } finally {
                // A view can have only one parent, so the content view is detached from the
                // wrapper; otherwise the next show could not add it to a new container.
                if (rootView != anchorView) {
                    if (rootView instanceof ViewGroup) {
                        ((ViewGroup) rootView).removeView(anchorView);
                    }
                }

                rootView = null;

                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        }
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * A width or height of -1 keeps the current value, and force pushes the params even when
     * nothing differs. For example, update(10, 20, -1, -1, false) on a window at 0,0 only moves it
     * and calls updateViewLayout once; repeating the same call finds no change and skips the call.
     * When the popup is not shown, only the stored sizes change.
     */
    public void update(int x, int y, int width, int height, boolean force) {
        boolean changed = force;

        if (width != -1) {
            this.currentWidth = width;
            setWidth(width);
        }

        if (height != -1) {
            this.currentHeight = height;
            setHeight(height);
        }

        if (shown && (anchorView != null)) {
            // After addView, the root view holds the WindowManager.LayoutParams built in show, so
            // they are edited in place and handed back.
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) rootView.getLayoutParams();

            int newWidth = (fixedWidth < 0) ? fixedWidth : this.currentWidth;
            int newHeight = (fixedHeight < 0) ? fixedHeight : this.currentHeight;

            if ((width != -1) && (p.width != newWidth)) {
                this.currentWidth = newWidth;
                p.width = newWidth;
                changed = true;
            }

            if ((height != -1) && (p.height != newHeight)) {
                this.currentHeight = newHeight;
                p.height = newHeight;
                changed = true;
            }

            if (p.x != x) {
                p.x = x;
                changed = true;
            }

            if (p.y != y) {
                p.y = y;
                changed = true;
            }

            int newAnim = animationStyle;

            if (newAnim != p.windowAnimations) {
                p.windowAnimations = newAnim;
                changed = true;
            }

            // Recomputed from the current fields, so a change such as setFocusable made after show
            // reaches the live window.
            int newFlags = applyFlags(p.flags);

            if (newFlags != p.flags) {
                p.flags = newFlags;
                changed = true;
            }

            if (changed) {
                windowManager.updateViewLayout(rootView, p);
            }
        }
    }

    public void setBackground(Drawable drawable) {
        this.background = drawable;
    }

    public void show(View parentView, int gravity, int x, int y) {
        // Has effect only once until dismiss. parentView must already be attached, because its
        // window token becomes the parent of the sub-panel.
        if (!shown && (anchorView != null)) {
            shown = true;

            WindowManager.LayoutParams p = createLayoutParams(parentView.getWindowToken());
            wrapInContainer(p);
            p.x = x;
            p.y = y;
            p.gravity = gravity;
            p.width = width;
            p.height = height;

            if (context != null) {
                p.packageName = context.getPackageName();
            }

            windowManager.addView(rootView, p);
        }
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setWatchOutsideTouch(boolean watch) {
        this.watchOutsideTouch = watch;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public void setAnimationStyle(int animationStyle) {
        this.animationStyle = animationStyle;
    }

    public interface DismissListener {
        public void onDismiss();
    }
}
