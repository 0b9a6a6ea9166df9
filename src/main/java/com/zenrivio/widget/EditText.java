package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's EditText: the platform EditText, named so layouts and code can use the app's own widget set.
 */
public class EditText extends android.widget.EditText {

    public EditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditText(Context context) {
        super(context);
    }
}
