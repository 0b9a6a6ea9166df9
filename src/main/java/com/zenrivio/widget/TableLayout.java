package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's TableLayout: the platform TableLayout, named so layouts and code can use the app's own widget set.
 */
public class TableLayout extends android.widget.TableLayout {

    public TableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TableLayout(Context context) {
        super(context);
    }
}
