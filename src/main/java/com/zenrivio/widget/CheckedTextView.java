package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's CheckedTextView: the platform CheckedTextView, named so layouts and code can use the app's own widget set.
 */
public class CheckedTextView extends android.widget.CheckedTextView {

    public CheckedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckedTextView(Context context) {
        super(context);
    }
}
