/*
 * Menu entry that opens a page listing open source licenses. The page address comes from a
 * template: the "osl_url" key of the "global.misc" storage, or the built-in default if reading it
 * fails. The template is filled with the package name and the "product_fullVersion" property and
 * opened with ACTION_VIEW. The entry is shown only when a ConfigManager flag enables it, and each
 * use fills a fixed set of report fields.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.product.ProductInfo;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.report.Report;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.Locale;

public class OpenSourceLicensesMenu extends MenuFragment {

    /**
     * The two %s slots (width 1) take the package name and then the full version, in that order,
     * as query values.
     */
    private static final String DEFAULT_OSL_URL = "http://www.oss-licenses.example/mobile/licenselist/license.aspx?pkgname=%1s&version=%2s";

    /**
     * Any exception while opening or reading the storage, including a failed cast to
     * EditableStorage, is logged as a warning and the default template is returned.
     */
    private static final String getOslUrl(Context context) 
    {
        String url = DEFAULT_OSL_URL;

        try 
        {
            StorageManagerDelegate mgr = new StorageManagerDelegate(context);
            EditableStorage storage = (EditableStorage)mgr.getStorage("global.misc");
            url = storage.getString("osl_url", DEFAULT_OSL_URL);
        } 
        catch (Exception e) 
        {
            Log2.warn("OpenSourceLicensesMenu", "getOslUrl()", e);
        }

        return url;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) 
    {
        // Does nothing when the fragment is detached. Otherwise the item stays hidden unless
        // ENABLE_OPEN_SOURCE_LICENSES_MENU_OPTION is enabled.
        FragmentActivity host = getActivity();
        if (null != host)
        {
            super.onPrepareOptionsMenu(menu);
            MenuItem item = menu.findItem(menuId);
            if (null != item)
            {
                ConfigManager mgr = ConfigManager.getInstance(host);
                item.setVisible(mgr.isEnabled(ConfigManager.Configuration.ENABLE_OPEN_SOURCE_LICENSES_MENU_OPTION));
            }
        }
    }

    @Override
    protected boolean prepareReport(Report report) {
        report.put("event", "application_header_context_menu");
        report.put("feature", "General");
        report.put("category", "Application");
        report.put("action", "Header - Context Menu");
        report.put("interactive", "true");
        report.put("userInitiated", "true");
        report.put("label", "Open Source");

        return true;
    }

    @Override
    public boolean takeAction2() {
        closeMenu();

        Activity activity = getActivity();
        if (null != activity) {
            final String url = String.format(Locale.US, getOslUrl(activity), 
                    activity.getPackageName(), ProductInfo.getProperty(activity, "product_fullVersion"));

            try {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            } catch (Exception e) {
                Log2.warn("OpenSourceLicensesMenu", "takeAction()", e);
            }
        }

        return true;
    }
}
