/*
 * Holds one quarantined app's display data and its stored record, filled in by
 * QuarantineManager.getQuarantinedApps.
 */
package com.zenrivio.dsf.threat.quarantine;

import android.graphics.drawable.Drawable;

public class QuarantinedApp {
    public String packageName;
    public String versionName;
    public String label;
    public Drawable icon;

    public QuarantineManager.QuarantineRecord record;
}
