package com.zenrivio.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's ListPreference: the platform's; one that is not available is left off its screen.
 */
public class ListPreference extends android.preference.ListPreference {

    public ListPreference(Context context) {
        super(context);
    }

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isAvailable() {
        return true;
    }
}
