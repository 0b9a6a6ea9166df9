/*
 * Offers a license agreement menu entry whose visibility follows a configuration flag and which
 * opens a fixed legal page through a VIEW intent.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.wsstorage.ConfigManager;

public class LicenseAgreementMenu extends MenuFragment
{
    public void onPrepareOptionsMenu(Menu menu)
    {
        Activity parent = getActivity();
        // With no attached activity, the base prepare step is skipped and the item's visibility is
        // left unchanged.
        if (null == parent)
        {
            return;
        }

        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(this.menuId);
        if (null != item)
        {
            ConfigManager config = ConfigManager.getInstance(parent.getApplicationContext());
            // The item is visible only while ENABLE_LICENSE_AGREE_MENU_OPTION is true.
            item.setVisible(config.getBooleanConfig(ConfigManager.Configuration.ENABLE_LICENSE_AGREE_MENU_OPTION));
        }
    }

    public boolean onMenuItemSelected()
    {
        boolean eaten = false;

        Activity activity = getActivity();
        if (null != activity)
        {
            Uri uri = Uri.parse("https://www.vendor.example/consumer/en-us/legal.html");
            Intent eulaIntent = new Intent("android.intent.action.VIEW", uri);
            PackageManager pm = activity.getPackageManager();
            // The intent is started only if at least one activity resolves it; if starting still
            // fails, the catch logs a warning.
            if (pm.queryIntentActivities(eulaIntent, 0).size() > 0) {
                try
                {
                    startActivity(eulaIntent);
                    eaten = true;
                }
                catch (ActivityNotFoundException ex) {
                    Log2.warn("LicenseAgreementMenu", ex.toString());
                } 
            }
        }

        // Returns true only when the page was actually started.
        return eaten;
    }
}
