/*
 * Small Android helpers. One refreshes the fragments of a FragmentActivityEx. One sets the ringer
 * mode, logging failures instead of throwing them. One swaps a view's background without losing
 * the view's padding.
 */
package com.zenrivio.utils;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.fragment.FragmentActivityEx;

public class CompatibilityUtils {
    public CompatibilityUtils() {
    }

    /**
     * Does nothing for activities that are not FragmentActivityEx.
     */
    public static void refreshFragment(Activity activity) {
        if(activity instanceof FragmentActivityEx) {
            FragmentActivityEx fragAct = (FragmentActivityEx)activity;
            fragAct.refreshFragments();
        }

    }

    public static void setRingerMode(Context context, int ringerMode) {
        // "audio" is the value of Context.AUDIO_SERVICE; any exception from setRingerMode is
        // logged, not rethrown.
        AudioManager am = (AudioManager)context.getSystemService("audio");
        if(am != null) {
            try {
                am.setRingerMode(ringerMode);
            } catch (Exception e) {
                Log2.error("CompatibilityUtils", "setRingerMode error");
            }
        }

    }

    public static void setBackgroundKeepPadding(View v, int resId) {
        int top = v.getPaddingTop();
        int bottom = v.getPaddingBottom();
        int left = v.getPaddingLeft();
        int right = v.getPaddingRight();
        // setBackgroundResource can replace the padding with the new drawable's own padding, so
        // the values read above are put back afterwards.
        v.setBackgroundResource(resId);
        v.setPadding(left, top, right, bottom);
    }
}
