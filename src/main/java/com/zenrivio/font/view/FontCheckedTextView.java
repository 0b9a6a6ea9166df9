/*
 * CheckedTextView that adopts the app font for the style it was constructed with, and keeps it
 * afterwards. The two-argument setTypeface replaces a null typeface with the cached font for the
 * requested style before passing it on.
 */
package com.zenrivio.font.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.zenrivio.font.typeface.TypefaceCache;
import com.zenrivio.widget.CheckedTextView;

public class FontCheckedTextView extends CheckedTextView {
    public FontCheckedTextView(Context context) {
        super(context);
        applyTypeface(context);
    }

    public FontCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(context);
    }

    public FontCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTypeface(context);
    }

    private void applyTypeface(Context context) {
        Typeface tf = getTypeface();
        tf = TypefaceCache.getTypeface(context, tf != null ? tf.getStyle() : 0);

        if (tf != null) {
            setTypeface(tf);
        }
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // Example: setTypeface(null, Typeface.BOLD) ends up with the bold file and style BOLD
        // instead of the default family; a non-null typeface passes through as given.
        if (tf == null) {
            tf = TypefaceCache.getTypeface(getContext(), style);
        }
        super.setTypeface(tf, style);
    }
}
