package com.alvavo.cdc.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The cross-device console drawer: a handle (its first child) that toggles the content (every
 * other child) open and closed, telling its listeners.
 */
public class CDCSlidingDrawer extends LinearLayout {

    public interface OnDrawerOpenListener {
        void onDrawerOpened();
    }

    public interface OnDrawerCloseListener {
        void onDrawerClosed();
    }

    private OnDrawerOpenListener openListener;
    private OnDrawerCloseListener closeListener;
    private boolean opened;

    public CDCSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        getChildAt(0).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (opened) {
                    animateClose();
                } else {
                    animateOpen();
                }
            }
        });
        showContent(false);
    }

    public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
        openListener = listener;
    }

    public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
        closeListener = listener;
    }

    public boolean isOpened() {
        return opened;
    }

    public void open() {
        showContent(true);
        if (openListener != null) {
            openListener.onDrawerOpened();
        }
    }

    public void animateOpen() {
        open();
    }

    public void animateClose() {
        showContent(false);
        if (closeListener != null) {
            closeListener.onDrawerClosed();
        }
    }

    private void showContent(boolean show) {
        opened = show;
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(show ? VISIBLE : GONE);
        }
    }
}
