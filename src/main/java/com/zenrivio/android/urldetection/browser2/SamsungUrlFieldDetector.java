/*
 * Adapts the shared accessibility detector to Samsung Internet by naming its two address-bar view
 * ids. All event handling is inherited.
 */
package com.zenrivio.android.urldetection.browser2;

import android.content.Context;

import com.zenrivio.android.urldetection.browser.BaseBrowser;

import java.util.ArrayList;
import java.util.List;

public class SamsungUrlFieldDetector extends AccessibilityURLDetector {

    public SamsungUrlFieldDetector(Context context, BaseBrowser browser) {
        super(context, browser);
    }

    @Override
    public List<String> getUrlViewIds() {
        // A fresh list is built on every call, so a caller may modify it freely.
        List<String> urlViewIds = new ArrayList<>();
        urlViewIds.add("com.sec.android.app.sbrowser:id/sbrowser_url_bar");
        urlViewIds.add("com.sec.android.app.sbrowser:id/location_bar_edit_text");
        return urlViewIds;
    }

}
