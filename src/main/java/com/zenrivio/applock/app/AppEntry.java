/*
 * Holds one launcher entry for the app-lock lists: package name, display label, icon, a selection
 * flag and a group number. The constructor reads the package and label from a ResolveInfo and
 * loads the icon through AppInfoUtils. assignGroups then numbers the entries whose package names
 * repeat, so that they can be treated together.
 */
package com.zenrivio.applock.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.zenrivio.utils.AppInfoUtils;

import java.util.List;

class AppEntry
{
    private String packageName;
    private String label;
    private Drawable icon;
    private boolean selected;
    /**
     * 0 means no other entry in the list shares this package; assignGroups numbers real groups
     * from 1.
     */
    private int group;

    public AppEntry(Context context, PackageManager pm, ResolveInfo resolveInfo, boolean selected)
    {
        this.selected = selected;
        this.group = 0;

        packageName = resolveInfo.activityInfo.packageName;
        label = resolveInfo.loadLabel(pm).toString();
        icon = (resolveInfo != null
                ? AppInfoUtils.getAppIconFromInfo(context, packageName, resolveInfo)
                : AppInfoUtils.getAppIcon(context, packageName));

    }
    
    /**
     * Gives entries that share a package name the same non-zero group number.
     */
    static void assignGroups(List<AppEntry> apps)
    {
        int i, j;
        // Next group number; it starts at 1 so that 0 keeps meaning "no duplicates".
        int c = 1;
        int size = apps.size();
        
        for (i = 0; i < size; i++)
        {
            AppEntry app1 = apps.get(i);
            
            // Entries already grouped at an earlier index are skipped, so each package is numbered
            // once. Example: packages a, b, a, c, b give groups 1, 2, 1, 0, 2.
            if (app1.getGroup() == 0)
            {
                boolean hasDuplicates = false;
                String packageName1 = app1.getPackageName();
                for (j = i + 1; j < size; j++)
                {
                    AppEntry app2 = apps.get(j);
                    if (packageName1.equals(app2.getPackageName()))
                    {
                        hasDuplicates = true;
                        app2.setGroup(c);
                    }
                }
                
                if (hasDuplicates)
                {
                    // The post-increment advances c only when a group was actually used, which
                    // keeps group numbers consecutive.
                    app1.setGroup(c++);
                }
            }
        }
    }

    public void setGroup(int group)
    {
        this.group = group;
    }
    
    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }
    
    public boolean getSelected()
    {
        return selected;
    }
    
    public int getGroup()
    {
        return group;
    }

    public String getPackageName()
    {
        return packageName;
    }

    public String getLabel()
    {
        return label;
    }

    public Drawable getIcon()
    {
        return icon;
    }
}
