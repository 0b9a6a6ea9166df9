/*
 * Button that swaps in the app's cached typeface right after construction, keeping whatever style
 * the inflated attributes gave it.
 */
package com.zenrivio.font.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.zenrivio.font.typeface.TypefaceCache;
import com.zenrivio.widget.Button;

public class FontMcafeeButton extends Button {

    public FontMcafeeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(context);
    }

    public FontMcafeeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    public FontMcafeeButton(Context context) {
        super(context);
        applyFont(context);
    }

    /**
     * Runs after the superclass constructor, so the style from XML is already applied. With no
     * current typeface the style is NORMAL, and a null from the cache leaves the existing typeface
     * in place.
     */
    private void applyFont(Context context) {
        final Typeface currentTypeface = getTypeface();
        final int style = (currentTypeface != null) ? currentTypeface.getStyle() : Typeface.NORMAL;
        final Typeface dynamicTypeface = TypefaceCache.getTypeface(context, style);
        if (dynamicTypeface != null) {
            setTypeface(dynamicTypeface);
        }
    }
}
