package com.zenrivio.dynamicbranding;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Downloads the secondary (resource) content of the branding into its folder.
 */
class SecondaryBrandingRequest extends BrandingRequest {
    private final BrandingListener listener;

    public SecondaryBrandingRequest(final Context context, final String urls, final String bid,
            final String downloadDirName, final String pk, final BrandingListener listener) {
        super(context, urls, bid, downloadDirName, pk, true, false);

        this.listener = listener;
    }

    @Override
    protected int processResponse(final HttpURLConnection conn) throws IOException {
        final int err = super.processResponse(conn);
        if (0 != err) {
            listener.onBrandingError("secondary content: " + err);
        }
        return err;
    }
}
