package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The notification centre's drawer: a platform sliding drawer (handle and content from its attributes).
 */
public class SlidingDrawer extends android.widget.SlidingDrawer {

    public SlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
