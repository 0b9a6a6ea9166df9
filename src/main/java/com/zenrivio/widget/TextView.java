package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's TextView: the platform TextView, named so layouts and code can use the app's own widget set.
 */
public class TextView extends android.widget.TextView {

    public TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextView(Context context) {
        super(context);
    }
}
