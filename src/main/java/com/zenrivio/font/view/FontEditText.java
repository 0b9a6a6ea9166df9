/*
 * EditText that switches to the app font after construction, using the style of the typeface the
 * super constructor set. Later two-argument setTypeface calls with a null typeface get the cached
 * font for their style, so resetting the typeface does not fall back to the system family.
 */
package com.zenrivio.font.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.zenrivio.font.typeface.TypefaceCache;
import com.zenrivio.widget.EditText;

public class FontEditText extends EditText {

    public FontEditText(Context context) {
        super(context);
        applyTypeface(context);
    }

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(context);
    }

    public FontEditText(Context context, AttributeSet attrs, int defStyle) {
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
        // For example, setTypeface(null, Typeface.NORMAL) becomes the regular file; if that load
        // fails, null is passed to super as before.
        if (tf == null) {
            tf = TypefaceCache.getTypeface(getContext(), style);
        }
        super.setTypeface(tf, style);
    }    
}
