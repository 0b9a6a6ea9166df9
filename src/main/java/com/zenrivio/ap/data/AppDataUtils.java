package com.zenrivio.ap.data;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.Iterator;
import java.util.List;

public class AppDataUtils {

    /**
     * Gives each app its label; apps that are no longer installed leave the list.
     */
    public static void loadAppInfo(PackageManager pm, List<AppData> apps) {
        for (Iterator<AppData> it = apps.iterator(); it.hasNext(); ) {
            AppData app = it.next();
            try {
                ApplicationInfo info = pm.getApplicationInfo(app.pkgName, 0);
                app.appName = String.valueOf(pm.getApplicationLabel(info));
            } catch (PackageManager.NameNotFoundException e) {
                it.remove();
            }
        }
    }
}
