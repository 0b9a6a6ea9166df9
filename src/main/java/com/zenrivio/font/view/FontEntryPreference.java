/*
 * Entry preference whose row title and summary are switched to the regular app font on every bind.
 */
package com.zenrivio.font.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.font.typeface.TypefaceCache;
import com.zenrivio.vsmandroid.EntryPreference;

public class FontEntryPreference extends EntryPreference {

    public FontEntryPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontEntryPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // The row layout must contain both the title and the summary view, because the lookups are
        // cast and used without null checks; a null tf from a failed load is passed on unchanged.
        Typeface tf = TypefaceCache.getTypeface(getContext(), Typeface.NORMAL);

        ((TextView)view.findViewById(android.R.id.title)).setTypeface(tf);
        ((TextView)view.findViewById(android.R.id.summary)).setTypeface(tf);
    }
}
