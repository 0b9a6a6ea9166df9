/*
 * Describes four runtime permissions, each with its own bit, its permission name and its
 * permission group, and builds from them the lists of permissions or groups still to request.
 * Whether an entry counts depends on two long masks read from RegPermissionStore, one required and
 * one optional, and on isSupported, which drops the phone and SMS entries on devices without
 * telephony. Each static builder walks the entries in declaration order and keeps only those not
 * yet granted according to PermissionUtil.hasPermission. On API 26 and up it then adds SEND_SMS or
 * the SMS group, and on API 28 and up READ_CALL_LOG or the call-log group, when telephony is
 * present and that permission is missing. Results come back as arrays for a permission request.
 */
package com.zenrivio.registration.storage;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zenrivio.utils.PermissionUtil;

import java.util.ArrayList;
import java.util.List;

public enum PermissionConfig {
    /**
     * The bits are distinct powers of two, so one long mask can hold any mix of entries; for
     * example 0x01 | 0x08 = 0x09 selects phone and contacts.
     */
    E_ReadPhone(0x01, Manifest.permission.READ_PHONE_STATE, Manifest.permission_group.PHONE),
    E_ReadSMS(0x02, Manifest.permission.READ_SMS, Manifest.permission_group.SMS),
    E_WriteStorage(0x04, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission_group.STORAGE),
    E_ReadContact(0x08, Manifest.permission.READ_CONTACTS, Manifest.permission_group.CONTACTS);

    /*
    * Bitwise mask for the permissions
    * */
    private long mValue;

    /*
    * Permission name
    * */
    private String mPermission;

    /**
     * Used as the dedupe key in getPermissionGroups and, from API 26, as the key into
     * PermissionUtil.groupToPermissions in getExpandedPermissions.
     */
    private String mPermissionGroup;

    /**
     * The enum constants are the only callers, and each passes non-null Manifest constants.
     */
    PermissionConfig(long bit, String permission, String group){
        mValue= bit;
        mPermission = permission;
        mPermissionGroup=group;
    }

    /**
     * Linear search over the four entries. Returns null for any name that no entry holds, such as
     * SEND_SMS or READ_CALL_LOG, and for a null argument.
     */
    public static PermissionConfig fromPermission(String permission) {
        for (PermissionConfig permConfig : PermissionConfig.values()) {
            if (TextUtils.equals(permConfig.getPermission(), permission)) {
                return permConfig;
            }
        }
        return null;
    }
    /*
     * returns true if permission bits is set for this enum value
     * */
    private boolean hasPermissionBits(long permMask) {
        // True only when every bit of mValue is present in the mask; with single-bit values this
        // is a plain bit test. For example 0x09 & 0x08 = 0x08 gives true, and 0x09 & 0x04 = 0
        // gives false.
        long tmpValue = permMask & mValue;
        return tmpValue == mValue;
    }

    public String getPermission() {
        return mPermission;
    }

    /**
     * The stored required mask defaults to 0, so no entry is required until a mask has been saved.
     */
    public boolean isRequired(Context context) {
        return hasPermissionBits(RegPermissionStore.getRequiredPermissions(context)) && isSupported(context);
    }

    public String getPermissionGroup() { return mPermissionGroup; }

    /**
     * Without a stored value the optional mask is contacts | phone (0x09). So on a telephony
     * device those two entries are optional, and contacts is optional on any device.
     */
    public boolean isOptional(Context context) {
        return hasPermissionBits(RegPermissionStore.getOptionalPermissions(context)) && isSupported(context);
    }

    public long getValue(){
        return mValue;
    }

    /**
     * Groups are returned in enum order, followed by SMS and then CALL_LOG, and contains checks
     * keep each group once. For example, if READ_SMS is missing the SMS group is added in the
     * loop, and the API 26 block skips it.
     */
    public static String[] getPermissionGroups(Context context) {
        List<String> tmpGroups = new ArrayList<String>();
        for (PermissionConfig permConfig : PermissionConfig.values()) {
            if (permConfig.isOptional(context)||permConfig.isRequired(context)) {
                // A group is added only when this entry's own permission is missing; other
                // permissions in the same group are not checked.
                if (!PermissionUtil.hasPermission(context, permConfig.getPermission())
                        &&!tmpGroups.contains(permConfig.getPermissionGroup())) {
                    tmpGroups.add(permConfig.getPermissionGroup());
                }
            }
        }
        // The SMS group is also requested whenever SEND_SMS is missing, even if READ_SMS is
        // granted or neither SMS bit is set in a mask.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if(!tmpGroups.contains(Manifest.permission_group.SMS)
                    && !PermissionUtil.hasPermission(context,
                    Manifest.permission.SEND_SMS)
                    && hasTelephony(context))
                tmpGroups.add(Manifest.permission_group.SMS);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            if(!tmpGroups.contains(Manifest.permission_group.CALL_LOG)
                    && !PermissionUtil.hasPermission(context,Manifest.permission.READ_CALL_LOG)
                    && hasTelephony(context))
                tmpGroups.add(Manifest.permission_group.CALL_LOG);
        }
        return tmpGroups.toArray(new String[0]);
    }

    /**
     * Unlike the other two builders, this one considers required entries only; optional ones are
     * never listed here.
     */
    public static String[] getPermissions(Context context) {
        List<String> tmpPermissions = new ArrayList<>();
        for (PermissionConfig permConfig : PermissionConfig.values()) {
            if (permConfig.isRequired(context)) {
                if (!PermissionUtil.hasPermission(context, permConfig.getPermission())) {
                    tmpPermissions.add(permConfig.getPermission());
                }
            }
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if(!tmpPermissions.contains(Manifest.permission.SEND_SMS)
                    && !PermissionUtil.hasPermission(context,
                    Manifest.permission.SEND_SMS)
                    && hasTelephony(context))
                tmpPermissions.add(Manifest.permission.SEND_SMS);
        }
        // The call-log permission requires API 28 and telephony, but no mask bit.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            if(!tmpPermissions.contains(Manifest.permission.READ_CALL_LOG)
                    && !PermissionUtil.hasPermission(context,Manifest.permission.READ_CALL_LOG)
                    && hasTelephony(context))
                tmpPermissions.add(Manifest.permission.READ_CALL_LOG);
        }
        return tmpPermissions.toArray(new String[0]);
    }

    /**
     * Returns single permissions below API 26. From API 26 each missing entry contributes the
     * whole permission list mapped to its group, so a request can cover every member of that
     * group.
     */
    public static String[] getExpandedPermissions(Context context) {
        List<String> tmpPermissions = new ArrayList<>();
        for (PermissionConfig permConfig : PermissionConfig.values()) {
            if (permConfig.isOptional(context) || permConfig.isRequired(context)) {
                if (!PermissionUtil.hasPermission(context, permConfig.getPermission())) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The list comes from PermissionUtil.groupToPermissions for this entry's
                        // group; its contents are defined there.
                        tmpPermissions.addAll(PermissionUtil.groupToPermissions.get(permConfig.getPermissionGroup()));
                    } else {
                        tmpPermissions.add(permConfig.getPermission());
                    }
                }
            }
        }
        // The contains check is on SEND_SMS, but what gets added is the full SMS group list.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if(!tmpPermissions.contains(Manifest.permission.SEND_SMS)
                    && !PermissionUtil.hasPermission(context,
                    Manifest.permission.SEND_SMS)
                    && hasTelephony(context))
                tmpPermissions.addAll(PermissionUtil.groupToPermissions.get(Manifest.permission_group.SMS));
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            if(!tmpPermissions.contains(Manifest.permission.READ_CALL_LOG)
                    && !PermissionUtil.hasPermission(context,Manifest.permission.READ_CALL_LOG)
                    && hasTelephony(context))
                tmpPermissions.addAll(PermissionUtil.groupToPermissions.get(Manifest.permission_group.CALL_LOG));
        }
        return tmpPermissions.toArray(new String[0]);
    }

    /**
     * Either signal is enough: a phone type other than NONE, or the system feature flag for
     * telephony.
     */
    private static boolean hasTelephony(Context mContext) {
        boolean telephonyPresent;
        boolean featureTelephonyPresent;
        TelephonyManager telephonyManager = (TelephonyManager)
                mContext.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyPresent = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        PackageManager packageManager = mContext.getPackageManager();
        featureTelephonyPresent = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        return telephonyPresent || featureTelephonyPresent;
    }

    /**
     * Only the phone and SMS entries depend on telephony; storage and contacts count as supported
     * on every device.
     */
    public boolean isSupported(Context context) {
        return (this != E_ReadPhone && this != E_ReadSMS) || hasTelephony(context);
    }
}
