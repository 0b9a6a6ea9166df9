/*
 * Button that replaces its typeface with the app font right after construction. The style is read
 * from the typeface the Button constructor already set, for example from XML: a bold button gets
 * the bold file, and any other or missing style gets the regular one. If loading fails, the
 * existing typeface stays.
 */
package com.zenrivio.font.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.zenrivio.font.typeface.TypefaceCache;

public class FontButton extends Button {

    public FontButton(Context context) {
        super(context);
        applyTypeface(context);
    }

    public FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(context);
    }

    public FontButton(Context context, AttributeSet attrs, int defStyle) {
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
