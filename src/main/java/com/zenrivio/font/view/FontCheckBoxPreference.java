/*
 * Check box preference whose row title and summary get the regular app font each time the row view
 * is bound.
 */
package com.zenrivio.font.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.font.typeface.TypefaceCache;
import com.zenrivio.preference.CheckBoxPreference;

public class FontCheckBoxPreference extends CheckBoxPreference {

    public FontCheckBoxPreference(Context context) {
        super(context);
    }

    public FontCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // The row layout must contain both the title and summary views, since the casts are used
        // without null checks; a null tf from a failed load is passed on unchanged.
        Typeface tf = TypefaceCache.getTypeface(getContext(), Typeface.NORMAL);

        ((TextView)view.findViewById(android.R.id.title)).setTypeface(tf);
        ((TextView)view.findViewById(android.R.id.summary)).setTypeface(tf);
    }
}
