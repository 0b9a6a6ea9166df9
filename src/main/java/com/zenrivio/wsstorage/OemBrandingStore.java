package com.zenrivio.wsstorage;

import android.content.Context;

/** The branding id that a device maker's pre-installed build carries ("" for other builds). */
public final class OemBrandingStore {

    private OemBrandingStore() {
    }

    public static String getOemBrandingId(Context context) {
        return context.getSharedPreferences("oem_branding", Context.MODE_PRIVATE).getString("branding_id", "");
    }
}
