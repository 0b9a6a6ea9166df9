package com.zenrivio.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's Preference: the platform's.
 */
public class Preference extends android.preference.Preference {

    public Preference(Context context) {
        super(context);
    }

    public Preference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Preference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
