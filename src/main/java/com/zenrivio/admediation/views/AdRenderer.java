package com.zenrivio.admediation.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.admediation.AdInfoImpl;

import java.util.Set;

/**
 * render returns the bound view, or null when the offer cannot be rendered.
 */
public interface AdRenderer {
    public View render(Context context, ViewGroup container, View view, AdInfoImpl offer, String source, Set<String> callers);
    public void setClickListener(View.OnClickListener clickListener);
}
