package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's ListView: the platform ListView, named so layouts and code can use the app's own widget set.
 */
public class ListView extends android.widget.ListView {

    public ListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListView(Context context) {
        super(context);
    }
}
