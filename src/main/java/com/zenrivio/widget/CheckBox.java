package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's CheckBox: the platform CheckBox, named so layouts and code can use the app's own widget set.
 */
public class CheckBox extends android.widget.CheckBox {

    public CheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBox(Context context) {
        super(context);
    }
}
