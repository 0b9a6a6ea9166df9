package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's ImageButton: the platform ImageButton, named so layouts and code can use the app's own widget set.
 */
public class ImageButton extends android.widget.ImageButton {

    public ImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageButton(Context context) {
        super(context);
    }
}
