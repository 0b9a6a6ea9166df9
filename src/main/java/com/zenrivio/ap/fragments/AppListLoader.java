package com.zenrivio.ap.fragments;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.zenrivio.ap.data.AppData;

import java.util.List;

/**
 * The list of all the apps the user installed (system apps and this app aside).
 */
public class AppListLoader extends AppGroupListAdapter {
    public AppListLoader(Context context) {
        super(context);
    }

    @Override
    protected void loadApps(List<AppData> out) {
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && !info.packageName.equals(context.getPackageName())) {
                out.add(new AppData(info.packageName, 0));
            }
        }
    }
}
