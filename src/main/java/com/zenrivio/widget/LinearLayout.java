package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's LinearLayout: the platform LinearLayout, named so layouts and code can use the app's own widget set.
 */
public class LinearLayout extends android.widget.LinearLayout {

    public LinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayout(Context context) {
        super(context);
    }
}
