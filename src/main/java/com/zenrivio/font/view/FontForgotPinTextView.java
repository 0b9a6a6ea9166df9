/*
 * ForgotPinTextView that takes on the app font after construction, picking the file from the style
 * of the typeface the super constructor left. Its two-argument setTypeface also turns a null
 * typeface into the cached font for the requested style, so later style changes keep the app font.
 */
package com.zenrivio.font.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.zenrivio.font.typeface.TypefaceCache;
import com.ixsarix.activities.ForgotPinTextView;

public class FontForgotPinTextView extends ForgotPinTextView {
    public FontForgotPinTextView(Context context) {
        super(context);
        applyTypeface(context);
    }

    public FontForgotPinTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(context);
    }

    public FontForgotPinTextView(Context context, AttributeSet attrs, int defStyle) {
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
        // For example, setTypeface(null, Typeface.ITALIC) falls through to the regular file with
        // style ITALIC, since only BOLD has its own file.
        if (tf == null) {
            tf = TypefaceCache.getTypeface(getContext(), style);
        }
        super.setTypeface(tf, style);
    }
}
