package com.zenrivio.admediation.utils;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Lays out extra pixels beyond the visible area so upcoming items are bound before they scroll in.
 */
public class PreCachingLayoutManager extends LinearLayoutManager {

    private Context context;
    private int cacheSize = -1;

    public PreCachingLayoutManager(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Sets the extra layout space in pixels; values not above zero use the default.
     */
    public void setCacheSize(int pixels) {
        cacheSize = pixels;
    }

    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        // Falls back to 600 px while unset (-1) or set to zero or a negative value.
        return cacheSize > 0 ? cacheSize : 600;
    }
}
