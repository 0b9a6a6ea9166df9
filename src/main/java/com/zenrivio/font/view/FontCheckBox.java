/*
 * CheckBox that swaps in the app font right after construction, choosing the file from the style
 * of the typeface the super constructor applied, such as a textStyle from XML. A null typeface
 * counts as style 0, and a failed load leaves the current font in place.
 */
package com.zenrivio.font.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.zenrivio.font.typeface.TypefaceCache;

public class FontCheckBox extends CheckBox {

    public FontCheckBox(Context context) {
        super(context);
        applyTypeface(context);
    }

    public FontCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(context);
    }

    public FontCheckBox(Context context, AttributeSet attrs, int defStyle) {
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
}
