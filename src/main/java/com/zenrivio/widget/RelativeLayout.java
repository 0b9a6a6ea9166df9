package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's RelativeLayout: the platform RelativeLayout, named so layouts and code can use the app's own widget set.
 */
public class RelativeLayout extends android.widget.RelativeLayout {

    public RelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayout(Context context) {
        super(context);
    }
}
