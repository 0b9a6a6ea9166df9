package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's FrameLayout: the platform FrameLayout, named so layouts and code can use the app's own widget set.
 */
public class FrameLayout extends android.widget.FrameLayout {

    public FrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameLayout(Context context) {
        super(context);
    }
}
