package com.zenrivio.license;

import android.content.Context;

/**
 * The licence manager under its other name: the same as {@link ComponentRegistrar}.
 */
public class LicenseManager extends ComponentRegistrar {
    public LicenseManager(Context context) {
        super(context);
    }
}
