package com.zenrivio.floatingwindow;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The floating icon's own overlay window. Dragging moves it; the drop targets are asked while it
 * moves and the one under the finger takes the drop. A tap without a drag is a click. The drop
 * layer is a second, full-width window shown while dragging.
 */
public class FloatingIconWindow {
    private final Context context;
    private final WindowManager windowManager;
    private final FrameLayout root;
    private final WindowManager.LayoutParams params;
    private final List<BaseFloatingIcon.DropTarget> dropTargets = new ArrayList<BaseFloatingIcon.DropTarget>();
    private BaseFloatingIcon.DragListener dragListener;
    private View.OnClickListener clickListener;
    private int dropLayerId;
    private View dropLayer;

    public FloatingIconWindow(Context context) {
        this.context = context.getApplicationContext();
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        root = new FrameLayout(this.context);
        params = layoutParams(WindowManager.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.LEFT | Gravity.BOTTOM;
        root.setOnTouchListener(new View.OnTouchListener() {
            private float downX, downY;
            private int startX, startY;
            private boolean dragging;
            private BaseFloatingIcon.DropTarget over;

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = e.getRawX();
                        downY = e.getRawY();
                        startX = params.x;
                        startY = params.y;
                        dragging = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
                        if (!dragging && Math.hypot(dx, dy) > ViewConfiguration.get(context).getScaledTouchSlop()) {
                            dragging = true;
                            if (dragListener != null) {
                                dragListener.onStartDragging();
                            }
                        }
                        if (dragging) {
                            moveTo(startX + (int) dx, startY - (int) dy);
                            BaseFloatingIcon.DropTarget now = targetAt((int) e.getRawX(), (int) e.getRawY());
                            if (now != over) {
                                if (over != null) over.onLeave();
                                if (now != null) now.onEnter();
                                over = now;
                            }
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        BaseFloatingIcon.DropTarget target = dragging ? targetAt((int) e.getRawX(), (int) e.getRawY()) : null;
                        over = null;
                        if (dragging && dragListener != null) {
                            dragListener.onStopDragging();
                        }
                        if (target != null) {
                            target.onDrop();
                        } else if (!dragging && e.getActionMasked() == MotionEvent.ACTION_UP && clickListener != null) {
                            clickListener.onClick(root);
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    private static WindowManager.LayoutParams layoutParams(int width) {
        int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        return new WindowManager.LayoutParams(width, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
    }

    private BaseFloatingIcon.DropTarget targetAt(int x, int y) {
        for (BaseFloatingIcon.DropTarget target : new ArrayList<BaseFloatingIcon.DropTarget>(dropTargets)) {
            if (target.isInDropArea(x, y)) {
                return target;
            }
        }
        return null;
    }

    public void show(View icon, int left, int bottom) {
        root.removeAllViews();
        root.addView(icon);
        params.x = left;
        params.y = bottom;
        windowManager.addView(root, params);
    }

    public void remove() {
        hideDropLayer();
        if (root.getParent() != null) {
            windowManager.removeView(root);
        }
    }

    public boolean isShown() {
        return root.getParent() != null;
    }

    public void moveTo(int left, int bottom) {
        params.x = Math.max(0, left);
        params.y = Math.max(0, bottom);
        if (root.getParent() != null) {
            windowManager.updateViewLayout(root, params);
        }
    }

    public int getLeft() {
        return params.x;
    }

    public int getBottom() {
        return params.y;
    }

    public View getView() {
        return root;
    }

    public void setDragListener(BaseFloatingIcon.DragListener listener) {
        dragListener = listener;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public void setDropLayer(int layoutId) {
        dropLayerId = layoutId;
    }

    public void addDropTarget(BaseFloatingIcon.DropTarget target) {
        if (!dropTargets.contains(target)) {
            dropTargets.add(target);
        }
    }

    public void removeDropTarget(BaseFloatingIcon.DropTarget target) {
        dropTargets.remove(target);
    }

    /** Shows the drop layer at the top of the screen and returns its view, or null without one. */
    public View showDropLayer() {
        if (dropLayerId == 0) {
            return null;
        }
        if (dropLayer == null) {
            dropLayer = LayoutInflater.from(context).inflate(dropLayerId, null);
        }
        if (dropLayer.getParent() == null) {
            WindowManager.LayoutParams lp = layoutParams(WindowManager.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.TOP;
            lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            windowManager.addView(dropLayer, lp);
        }
        return dropLayer;
    }

    public void hideDropLayer() {
        if (dropLayer != null && dropLayer.getParent() != null) {
            windowManager.removeView(dropLayer);
        }
    }
}
