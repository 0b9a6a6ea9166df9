package com.zenrivio.fw.ws;

import android.content.Context;

import com.zenrivio.android.framework.BaseFrameworkItem;

/**
 * The framework item of the "ws" (anti-theft) part, added to licence containers by the
 * application's ServiceRegistry.
 */
public class WsFrameworkItem extends BaseFrameworkItem {
    public WsFrameworkItem(Context context) {
        super(context);
    }

    @Override
    public String getName2() {
        return "mfe.ws";
    }
}
