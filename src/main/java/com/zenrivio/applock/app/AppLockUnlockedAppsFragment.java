/*
 * Lists launcher activities whose packages are not locked and lets the user pick some of them.
 * loadEntries queries the package manager, sorts the entries by name and groups duplicate
 * packages, and the result feeds the base list. performAction takes the selected package names,
 * passes them to lockStore.setExemptPackages on a background task, then shows a toast with the
 * count.
 */
package com.zenrivio.applock.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.resources.ResourceIds.StringRes;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AppLockUnlockedAppsFragment extends AppLockBaseListFragment
{
    @Override
    public void performAction()
    {
        // When no package name is returned nothing happens, and no toast is shown.
        final String[] selectedPackages = listAdapter.getPackageNames(1);
        if (selectedPackages.length > 0)
        {
            // The store write runs off the UI thread, and the fragment may be detached by the time
            // it finishes; that is why getActivity is checked for null below.
            TaskExecutor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    lockStore.setExemptPackages(selectedPackages);
                    Activity activity = getActivity();
                    if (activity != null)
                    {
                        String msg;
                        // One package gets the singular message; two or more get the plural
                        // message formatted with the count, so 3 packages give it the value 3.
                        if (selectedPackages.length == 1)
                            msg = activity.getString(StringRes.applock_toast_1app_locked);
                        else
                            msg = activity.getString(StringRes.applock_toast_napp_locked,
                                    Integer.valueOf(selectedPackages.length));
                        
                        showToast(activity, msg);
                    }
                }
            });
        }
    }
    
    @Override
    protected List<AppEntry> loadEntries()
    {
        List<AppEntry> apps = new LinkedList<AppEntry>(); // save all applications to List
        Activity activity = getActivity();
        if (activity != null)
        {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            
            try
            {
                PackageManager packageManager = activity.getPackageManager();
                // The query returns one ResolveInfo per launcher activity, so a package with
                // several launcher activities yields several entries.
                Iterator<ResolveInfo> i = packageManager.queryIntentActivities(mainIntent, 0).iterator();
                
                if (i != null)
                {
                    while (i.hasNext())
                    {
                        ResolveInfo resolveInfo = i.next();
                        
                        if (!lockStore.isLocked(resolveInfo.activityInfo.packageName))
                        {
                            apps.add(new AppEntry(activity.getApplicationContext(), packageManager, resolveInfo,
                                    false));
                        }
                    }
                }
                
                // The sort is inside the try: if loading any entry throws, the exception is logged
                // and the list keeps what was added so far, unsorted.
                Collections.sort(apps, new AppNameComparator());
            }
            catch (Throwable e)
            {
                Log2.warn("AppLockUnlockedAppsFragment", "loadAllData()", e);
            }
            
            // This runs after the sort, so group numbers follow name order; it also runs after a
            // failure.
            AppEntry.assignGroups(apps);
        }
        
        // Empty when getActivity() returned null.
        return apps;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        setActionButtonText(StringRes.applock_btn_lock_selected);
        setEmptyText(StringRes.applock_unlocked_app_list_empty);
    }
}
