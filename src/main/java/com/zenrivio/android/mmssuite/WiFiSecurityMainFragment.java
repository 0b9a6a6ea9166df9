/*
 * Serves as the sub-pane that the Wi-Fi entry tile opens; it only sets its own layout after base
 * initialisation, logging the call when debug logging is enabled.
 */
package com.zenrivio.android.mmssuite;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.resources.ResourceIds;

public final class WiFiSecurityMainFragment extends SubPaneFragment {
    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);

        if (Log2.isLoggable("WiFiSecurityMainFragment", Log.DEBUG)) {
            Log2.debug("WiFiSecurityMainFragment", "onInitializeAttributes");
        }

        // Set after the base call, so this layout replaces any value that call set.
        layoutResId = ResourceIds.LayoutRes.sa_wifi_main;
    }

}
