/*
 * Looks up the device's advertising id on a background AsyncTask started by the constructor, then
 * stores it on the main thread in onPostExecute. Until that task finishes, getId returns null. It
 * also returns null if Play Services is unavailable or the lookup throws. A null context skips the
 * lookup entirely.
 */
package com.elmetor.analytics.plugin.csp.identity;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdProvider implements IdentityProvider {

    private String advertisingId;

    public AdvertisingIdProvider(final Context context) {
        if (context == null) {
            return;
        }
        // The advertising id lookup must not run on the main thread
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                return fetchId(context);
            }

            @Override
            protected void onPostExecute(String id) {
                setId(id);
            }
        }.execute();
    }

    /**
     * Each of the three checked exceptions is swallowed and leaves idInfo null, which turns into a
     * null id.
     */
    private String fetchId(final Context context) {
        String id = null;
        AdvertisingIdClient.Info idInfo = null;
        try {
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException ignore) {
        }
        if (idInfo != null) {
            id = idInfo.getId();
        }
        return id;
    }

    private void setId(final String id) {
        this.advertisingId = id;
    }

    @Override
    public String getId() {
        return advertisingId;
    }
}
