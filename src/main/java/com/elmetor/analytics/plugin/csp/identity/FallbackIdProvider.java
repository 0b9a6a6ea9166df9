package com.elmetor.analytics.plugin.csp.identity;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's Android id, used when no advertising id is available.
 */
public class FallbackIdProvider implements IdentityProvider {

    private final String id;

    public FallbackIdProvider(Context context) {
        id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public String getId() {
        return id;
    }
}
