package com.zenrivio.modes;

import android.graphics.drawable.Drawable;

/**
 * A launcher app offered for a mode. The pickers call the selection both "selected" and
 * "checked": it is one flag.
 */
public class AppInfo {
    private final Drawable icon;
    private final String name;
    private boolean selected;
    private final String packageName;
    private final String activityName;

    public AppInfo(Drawable icon, String name, boolean selected, String packageName, String activityName) {
        this.icon = icon;
        this.name = name;
        this.selected = selected;
        this.packageName = packageName;
        this.activityName = activityName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return name;
    }

    public String getAppName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getActivityName() {
        return activityName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isChecked() {
        return selected;
    }

    public void setChecked(boolean checked) {
        this.selected = checked;
    }
}
