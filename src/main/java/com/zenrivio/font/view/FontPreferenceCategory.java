/*
 * Preference category header that rebinds its title in the app's regular cached typeface.
 */
package com.zenrivio.font.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.font.typeface.TypefaceCache;
import com.zenrivio.preference.PreferenceCategory;

public class FontPreferenceCategory extends PreferenceCategory {

    public FontPreferenceCategory(Context context) {
        super(context);
    }

    public FontPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Restyling follows super.onBindView so that it applies to the view just bound. The layout
     * must hold a TextView with the platform title id, because it is looked up and cast directly.
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        Typeface regularTypeface = TypefaceCache.getTypeface(this.getContext(), Typeface.NORMAL);

        TextView tvTitle = (TextView) view.findViewById(android.R.id.title);
        tvTitle.setTypeface(regularTypeface);
    }
}
