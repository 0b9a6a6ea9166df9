package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's Button: the platform Button, named so layouts and code can use the app's own widget set.
 */
public class Button extends android.widget.Button {

    public Button(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Button(Context context) {
        super(context);
    }
}
