/*
 * Text field that takes the app's cached typeface for its current style at construction. It does
 * the same again whenever a null typeface is passed with a style.
 */
package com.zenrivio.font.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.zenrivio.font.typeface.TypefaceCache;
import com.zenrivio.widget.EditText;

public class FontMcafeeEditText extends EditText {

    public FontMcafeeEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(context);
    }

    public FontMcafeeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    public FontMcafeeEditText(Context context) {
        super(context);
        applyFont(context);
    }

    /**
     * Reads the style left by the superclass constructor, using NORMAL when there is no typeface,
     * and keeps the old typeface if the cache returns null.
     */
    private void applyFont(Context context) {
        final Typeface currentTypeface = getTypeface();
        final int style = (currentTypeface != null) ? currentTypeface.getStyle() : Typeface.NORMAL;
        final Typeface dynamicTypeface = TypefaceCache.getTypeface(context, style);
        if (dynamicTypeface != null) {
            setTypeface(dynamicTypeface);
        }
    }

    /**
     * A null typeface, as in setTypeface(null, Typeface.BOLD), is replaced by the cached typeface
     * of that style before being passed on, rather than left to the platform default.
     */
    @Override
    public void setTypeface(Typeface tf, int style) {
        if (tf == null) {
            tf = TypefaceCache.getTypeface(getContext(), style);
        }
        super.setTypeface(tf, style);
    }
}
