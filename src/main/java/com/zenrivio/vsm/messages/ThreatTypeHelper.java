package com.zenrivio.vsm.messages;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.resources.R;

import java.io.File;

/**
 * What the threat screens show of a threat: its kind, name, time, icon and risk.
 */
public class ThreatTypeHelper {

    private static boolean isPup(Threat.Type t) {
        return t == Threat.Type.PUP || t == Threat.Type.PUP_ADWARE || t == Threat.Type.PUP_SPYWARE;
    }

    /**
     * The text of a threat type; suspicious apps use the given default.
     */
    public static int getThreatTypeStringId(Threat.Type type, int defaultId) {
        if (type == Threat.Type.Ransomware) {
            return R.string.vsm_infection_type_ransomware;
        }
        if (isPup(type)) {
            return R.string.vsm_infection_type_pup;
        }
        return (type == Threat.Type.Suspicious) ? defaultId : R.string.vsm_infection_type_malware;
    }

    /**
     * The text of a cloud infection type: 10 ransomware, 3 malware, 2 PUP; others use the default.
     */
    public static int getInfectionTypeStringId(int infectionType, int defaultId) {
        switch (infectionType) {
        case 10:
            return R.string.vsm_infection_type_ransomware;
        case 3:
            return R.string.vsm_infection_type_malware;
        case 2:
            return R.string.vsm_infection_type_pup;
        default:
            return defaultId;
        }
    }

    public static String getThreatName(Threat threat) {
        String name = threat.getName();
        return (name == null || name.isEmpty()) ? threat.getType().getTypeString() : name;
    }

    /**
     * The threat type for the log.
     */
    public static String getTypeName(Threat threat) {
        return threat.getType().getTypeName();
    }

    /**
     * 4 for malware and ransomware, 3 for potentially unwanted and suspicious objects.
     */
    public static int getRiskRating(Threat threat) {
        Threat.Type t = threat.getType();
        return (isPup(t) || t == Threat.Type.Suspicious) ? 3 : 4;
    }

    /**
     * Whether the user can act on the object: an app that is not part of the system, a file in a
     * writable folder, any message.
     */
    public static boolean isModifiable(Context context, Threat threat) {
        String type = threat.getContentType();
        if (ContentType.APP.getTypeString().equals(type)) {
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(threat.getObjectId(), 0);
                return (ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        if (ContentType.FILE.getTypeString().equals(type)) {
            File parent = new File(threat.getObjectId()).getParentFile();
            return parent != null && parent.canWrite();
        }
        return true;
    }

    /**
     * When the object arrived: an app's install time, a file's modification time, a message's
     * date; 0 when unknown.
     */
    public static long getTimestamp(Context context, Threat threat) {
        String type = threat.getContentType();
        if (ContentType.APP.getTypeString().equals(type)) {
            try {
                PackageInfo p = context.getPackageManager().getPackageInfo(threat.getObjectId(), 0);
                return p.firstInstallTime;
            } catch (PackageManager.NameNotFoundException e) {
                return 0;
            }
        }
        if (ContentType.FILE.getTypeString().equals(type)) {
            return new File(threat.getObjectId()).lastModified();
        }
        return MessageThreatUtils.getMessageDate(context, threat);
    }

    /**
     * An app's icon; null for other objects.
     */
    public static Drawable getIcon(Context context, Threat threat) {
        if (!ContentType.APP.getTypeString().equals(threat.getContentType())) {
            return null;
        }
        try {
            return context.getPackageManager().getApplicationIcon(threat.getObjectId());
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
