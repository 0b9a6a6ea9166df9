package com.zenrivio.preference;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

import com.zenrivio.resources.ResourceIds.LayoutRes;

/**
 * A setting switched on or off with a switch beside its title.
 */
public class OnOffPreference extends SwitchPreference {

    public OnOffPreference(Context context) {
        this(context, null);
    }

    public OnOffPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.switchPreferenceStyle);
    }

    public OnOffPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (getWidgetLayoutResource() == 0) {
            setWidgetLayoutResource(LayoutRes.preference_on_off);
        }
    }
}
