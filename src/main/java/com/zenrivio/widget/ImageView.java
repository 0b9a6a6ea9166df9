package com.zenrivio.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's ImageView: the platform ImageView, named so layouts and code can use the app's own widget set.
 */
public class ImageView extends android.widget.ImageView {

    public ImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageView(Context context) {
        super(context);
    }
}
