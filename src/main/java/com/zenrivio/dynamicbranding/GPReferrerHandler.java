package com.zenrivio.dynamicbranding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.ixsarix.utils.EulaTracker;

/**
 * The install referrer's hand-off: a referrer whose campaign says the EULA is accepted accepts
 * it as the app's own acceptance does (the caller has set the policy's flag): the "eula" file
 * records it too, and the EULA task is scheduled to report it.
 * As the receiver of com.android.vending.INSTALL_REFERRER (manifest and sticky listener service)
 * it saves the referrer's campaign ("campaign_name" from utm_campaign, and the utm_ values),
 * install id ("iid") and EULA flag ("eula") in the branding.referrer store, where the referrer
 * branding, activation, registration and reports read them.
 */
public final class GPReferrerHandler extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri uri = Uri.parse("?" + intent.getStringExtra("referrer"));
        EditableStorage.Editor editor = ((EditableStorage) new StorageManagerDelegate(context)
                .getStorage("branding.referrer")).getEditor();
        for (String name : uri.getQueryParameterNames()) {
            if (name.startsWith("utm_") || "iid".equals(name) || "eula".equals(name)) {
                editor.putString(name, uri.getQueryParameter(name));
            }
        }
        String campaign = uri.getQueryParameter("utm_campaign");
        if (campaign != null) {
            editor.putString(BrandingPreferences.TAG_CAMPAIGN_NAME, campaign);
        }
        editor.commit();
    }

    public static void onEulaAccepted(Context context) {
        context.getSharedPreferences("eula", Context.MODE_PRIVATE).edit().putBoolean("eula.accepted", true).apply();
        new EulaTracker(context).scheduleEulaTask();
    }
}
