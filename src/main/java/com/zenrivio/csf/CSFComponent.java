package com.zenrivio.csf;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.component.Component;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.utils.refcount.RefHolder;

/**
 * The call and SMS filter component: it holds the {@link FirewallFrame} open while the licence
 * enables the "csf" feature, and releases it when the feature goes.
 */
public class CSFComponent implements Component, LicenseObserver {
    private final Context appContext;
    private RefHolder<FirewallFrame> frame;

    public CSFComponent(Context context, AttributeSet attributeSet) {
        appContext = context.getApplicationContext();
    }

    @Override
    public String getName() {
        return "csf";
    }

    @Override
    public void initialize() {
        new ComponentRegistrar(appContext).register(this);
        onLicenseChanged();
    }

    @Override
    public synchronized void onLicenseChanged() {
        if (new ComponentRegistrar(appContext).isEnabled("csf")) {
            if (frame == null) {
                frame = FirewallFrame.getInstance(appContext);
            }
        } else if (frame != null) {
            frame.release();
            frame = null;
        }
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void reset() {
    }

    /**
     * The components a screen of the filter belongs to.
     */
    public static String[] getComponents(Context context) {
        return new String[]{"csf"};
    }
}
