/*
 * Rules list preference that hides itself on newer platform versions and otherwise defers
 * availability to the superclass.
 */
package com.zenrivio.font.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

public class FontSMSRulesListPreference extends FontRulesListPreference {
    public FontSMSRulesListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Never available from API level 19 on.
    @Override
    public boolean isAvailable() {
        if (Build.VERSION.SDK_INT >= 19) {
            return false;
        }
        return super.isAvailable();
    }

}
