/*
 * Plain preference row that applies the app's regular cached typeface to its title and summary on
 * every bind.
 */
package com.zenrivio.font.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.font.typeface.TypefaceCache;
import com.zenrivio.preference.Preference;

public class FontPreferenceScreen extends Preference {

    public FontPreferenceScreen(Context context) {
        super(context);
    }

    public FontPreferenceScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontPreferenceScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * The typeface is set after the superclass fills in the text, and both the platform title and
     * summary ids must exist in the row layout, since their lookups are cast and used unchecked.
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        Typeface regularTypeface = TypefaceCache.getTypeface(this.getContext(), Typeface.NORMAL);

        TextView tvTitle = (TextView) view.findViewById(android.R.id.title);
        tvTitle.setTypeface(regularTypeface);

        TextView tvSummary = (TextView) view.findViewById(android.R.id.summary);
        tvSummary.setTypeface(regularTypeface);
    }
}
