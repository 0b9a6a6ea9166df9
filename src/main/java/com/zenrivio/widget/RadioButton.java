package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's RadioButton: the platform RadioButton, named so layouts and code can use the app's own widget set.
 */
public class RadioButton extends android.widget.RadioButton {

    public RadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadioButton(Context context) {
        super(context);
    }
}
