/*
 * Maps Android runtime permissions to their permission groups and checks grants for registered
 * features. A static initializer fills permissionToGroup with the grouping for the running API
 * level, inverts it into groupToPermissions and sets a display label for each group.
 * registerFeature stores a feature's permissions and special-access flags under its URI, where
 * getFeature, getFeaturePermissions and the any…Missing checks find them. Grant checks use
 * Context.checkPermission for the app's own process and count everything as granted before M. The
 * report methods turn grant results into one analytics event per group, and a shared Observable
 * notifies observers on a background task after notifyPermissionChanged.
 */
package com.zenrivio.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableRunnable;
import com.zenrivio.license.FeatureChecker;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Utility class for permission requests on M+
 */
public abstract class PermissionUtil {
    /**
     * Keyed by feature URI; registering the same URI again replaces the earlier entry.
     */
    private static Map<String, FeaturePermissions> featureMap = new HashMap<>();
    /**
     * Public and mutable. groupToPermissions is built from it only once, during static
     * initialization, so entries added later never appear there.
     */
    public static Map<String, String> permissionToGroup = new HashMap<>();
    public static Map<String, ArrayList<String>> groupToPermissions;
    /**
     * Has no entry for the call log group, so on API 28 and later, events for call log permissions
     * get a null label from groupLabels.get.
     */
    public static Map<String, String> groupLabels;
    private static PermissionObservable permissionObservable;
    //populates our runtime permission map
    //API 28+ uses the newer grouping with a separate call log group
    static {
        // On API 28 and later, CALL_PHONE and the call log permissions map to CALL_LOG and
        // ANSWER_PHONE_CALLS is added. Below 28, all of them map to PHONE.
        if (Build.VERSION.SDK_INT >= 28) {
            populatePermissionGroups(permissionToGroup);
        } else {
            permissionToGroup.put(Manifest.permission.READ_CALENDAR, Manifest.permission_group.CALENDAR);
            permissionToGroup.put(Manifest.permission.WRITE_CALENDAR, Manifest.permission_group.CALENDAR);

            permissionToGroup.put(Manifest.permission.CAMERA, Manifest.permission_group.CAMERA);

            permissionToGroup.put(Manifest.permission.READ_CONTACTS, Manifest.permission_group.CONTACTS);
            permissionToGroup.put(Manifest.permission.WRITE_CONTACTS, Manifest.permission_group.CONTACTS);
            permissionToGroup.put(Manifest.permission.GET_ACCOUNTS, Manifest.permission_group.CONTACTS);

            permissionToGroup.put(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission_group.LOCATION);
            permissionToGroup.put(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission_group.LOCATION);

            permissionToGroup.put(Manifest.permission.RECORD_AUDIO, Manifest.permission_group.MICROPHONE);

            permissionToGroup.put(Manifest.permission.READ_PHONE_STATE, Manifest.permission_group.PHONE);
            permissionToGroup.put(Manifest.permission.CALL_PHONE, Manifest.permission_group.PHONE);
            permissionToGroup.put(Manifest.permission.READ_CALL_LOG, Manifest.permission_group.PHONE);
            permissionToGroup.put(Manifest.permission.WRITE_CALL_LOG, Manifest.permission_group.PHONE);
            permissionToGroup.put(Manifest.permission.USE_SIP, Manifest.permission_group.PHONE);
            permissionToGroup.put(Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission_group.PHONE);
            permissionToGroup.put("com.android.voicemail.permission.ADD_VOICEMAIL", Manifest.permission_group.PHONE);

            permissionToGroup.put(Manifest.permission.BODY_SENSORS, Manifest.permission_group.SENSORS);

            permissionToGroup.put(Manifest.permission.SEND_SMS, Manifest.permission_group.SMS);
            permissionToGroup.put(Manifest.permission.RECEIVE_SMS, Manifest.permission_group.SMS);
            permissionToGroup.put(Manifest.permission.READ_SMS, Manifest.permission_group.SMS);
            permissionToGroup.put(Manifest.permission.RECEIVE_WAP_PUSH, Manifest.permission_group.SMS);
            permissionToGroup.put(Manifest.permission.RECEIVE_MMS, Manifest.permission_group.SMS);
            permissionToGroup.put("android.permission.READ_CELL_BROADCASTS", Manifest.permission_group.SMS);

            permissionToGroup.put(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission_group.STORAGE);
            permissionToGroup.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission_group.STORAGE);
        }
        //end populating our permission map

        //changes each lower level map entry to a key-value pair mapping
        //group:array of permissions
        groupToPermissions = new HashMap<>();
        // Example: READ_SMS→SMS and SEND_SMS→SMS become SMS→[READ_SMS, SEND_SMS]. The order inside
        // each list follows HashMap iteration, so it is not fixed.
        for(Map.Entry<String,String> entry : permissionToGroup.entrySet())
        {
            String permission = entry.getKey();
            String Group = entry.getValue();
            if(groupToPermissions.containsKey(Group))
            {
                // The map holds the list itself, so adding to it updates the stored entry without
                // another put.
                List<String> array = groupToPermissions.get(Group);
                array.add(permission);
            }else{
              ArrayList<String> tempList = new ArrayList<>();
              tempList.add(permission);
              groupToPermissions.put(Group,tempList);
            }
        }
        groupLabels = new HashMap<>();//maps standard group name to simpler label
        groupLabels.put(Manifest.permission_group.STORAGE,"Storage");
        groupLabels.put(Manifest.permission_group.SMS,"SMS");
        groupLabels.put(Manifest.permission_group.PHONE,"Phone");
        groupLabels.put(Manifest.permission_group.LOCATION,"Location");
        groupLabels.put(Manifest.permission_group.CONTACTS,"Contacts");
        groupLabels.put(Manifest.permission_group.CAMERA,"Camera");
        groupLabels.put(Manifest.permission_group.CALENDAR,"Calendar");
        groupLabels.put(Manifest.permission_group.MICROPHONE,"Microphone");
        groupLabels.put(Manifest.permission_group.SENSORS,"Sensors");
        // Created last in the static initializer, so it exists before any observer method or
        // notifyPermissionChanged can run.
        permissionObservable = new PermissionObservable();
    }

  //registers a feature. Features tell the class the group of permissions associated with it.
    public static void registerFeature(String featureUri, boolean sysApp, boolean drawApps, String[] permissions) {
        if (Log2.isLoggable("PermissionUtil", Log.DEBUG)) {
            Log2.debug("PermissionUtil", "featureUri = " + featureUri);
            Log2.debug("PermissionUtil", "drawapps = " + drawApps);
        }
        FeaturePermissions perms = new FeaturePermissions(featureUri, sysApp, drawApps, permissions);
        featureMap.put(featureUri, perms);
    }

    public static boolean isMarshmallowOrLater() {
        // The preview codename "MNC" also counts as M or later, whatever the SDK number says.
        return Build.VERSION_CODES.M <= Build.VERSION.SDK_INT
                || "MNC".equals(Build.VERSION.CODENAME);
    }

    /**
     * Permission groups as used on API 28 and later, where call log permissions form their own group
     * @param map
     */
    private static void populatePermissionGroups(Map<String, String> map) {
        // Same grouping as the pre-28 table, except that call-related permissions form their own
        // CALL_LOG group and ANSWER_PHONE_CALLS is added to PHONE.
        map.put(Manifest.permission.READ_CALENDAR, Manifest.permission_group.CALENDAR);
        map.put(Manifest.permission.WRITE_CALENDAR, Manifest.permission_group.CALENDAR);

        map.put(Manifest.permission.CAMERA, Manifest.permission_group.CAMERA);

        map.put(Manifest.permission.READ_CONTACTS, Manifest.permission_group.CONTACTS);
        map.put(Manifest.permission.WRITE_CONTACTS, Manifest.permission_group.CONTACTS);
        map.put(Manifest.permission.GET_ACCOUNTS, Manifest.permission_group.CONTACTS);

        map.put(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission_group.LOCATION);
        map.put(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission_group.LOCATION);

        map.put(Manifest.permission.RECORD_AUDIO, Manifest.permission_group.MICROPHONE);

        map.put(Manifest.permission.READ_PHONE_STATE, Manifest.permission_group.PHONE);
        map.put(Manifest.permission.USE_SIP, Manifest.permission_group.PHONE);
        map.put(Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission_group.PHONE);
        map.put("com.android.voicemail.permission.ADD_VOICEMAIL", Manifest.permission_group.PHONE);

        map.put(Manifest.permission.CALL_PHONE, Manifest.permission_group.CALL_LOG);
        map.put(Manifest.permission.READ_CALL_LOG, Manifest.permission_group.CALL_LOG);
        map.put(Manifest.permission.WRITE_CALL_LOG, Manifest.permission_group.CALL_LOG);
        map.put(Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission_group.CALL_LOG);

        map.put(Manifest.permission.BODY_SENSORS, Manifest.permission_group.SENSORS);

        map.put(Manifest.permission.SEND_SMS, Manifest.permission_group.SMS);
        map.put(Manifest.permission.RECEIVE_SMS, Manifest.permission_group.SMS);
        map.put(Manifest.permission.READ_SMS, Manifest.permission_group.SMS);
        map.put(Manifest.permission.RECEIVE_WAP_PUSH, Manifest.permission_group.SMS);
        map.put(Manifest.permission.RECEIVE_MMS, Manifest.permission_group.SMS);
        map.put("android.permission.READ_CELL_BROADCASTS", Manifest.permission_group.SMS);

        map.put(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission_group.STORAGE);
        map.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission_group.STORAGE);
    }
    //maps each known permission to its group with the matching grant state
    //(false for all when no grant states are given)
    public static Map<String, Boolean> getGroupGrantStates(String[] permissions, boolean[] grants) {
        // grants is read in step with permissions, so when it is not null it must be at least as
        // long. Permissions missing from the map are dropped. When several permissions share a
        // group, the last one wins: READ_SMS granted then SEND_SMS denied gives SMS=false.
        Map<String, Boolean> result = new HashMap<>();
        for (int i = 0; i < permissions.length; i++) {
            String indivPerm = permissions[i];
            String groupPerm = permissionToGroup.get(indivPerm);
            if (Log2.isLoggable("PermissionUtil", Log.DEBUG)) {
                Log2.debug("PermissionUtil", "permission indivPerm: " + indivPerm + ", groupPerm: " + groupPerm);
            }
            if (groupPerm != null) {
                if (grants != null) {
                    result.put(groupPerm, grants[i]);
                } else {
                    result.put(groupPerm, false);
                }
            }
        }
        return result;
    }
    //get the permissions for a feature
    public static FeaturePermissions getFeature(String featureUri) {
        return featureMap.get(featureUri);
    }

    public static void notifyPermissionChanged() {
        // Observers run on the executor's thread, not the caller's. setChanged has to come first,
        // because Observable.notifyObservers does nothing unless the changed flag is set.
        TaskExecutor.execute(new TraceableRunnable("PermissionUtil", "notify_change") {
            @Override
            public void run() {
                PermissionUtil.permissionObservable.setChanged();
                PermissionUtil.permissionObservable.notifyObservers();
            }
        });
    }
    //for tracking the permissions.
    public static void reportPermissionEvent(Context context, String trigger, String[] permissions,
                                             boolean[] grants) {
        // Nothing is reported before M, for a null permissions array or for an empty trigger. Each
        // call creates its own ReportManagerDelegate.
        if (isMarshmallowOrLater() && permissions != null && !TextUtils.isEmpty(trigger)) {
            ReportManager2 rm = new ReportManagerDelegate(context.getApplicationContext());
            if (rm.isAvailable2()) {
                Map<String, Boolean> groups = getGroupGrantStates(permissions, grants);
                // Sends one "event" report per permission group, not one per permission, so
                // several permissions in one group give one report.
                for (String groupname : groups.keySet()) {
                    Report report = ReportBuilder.create("event");
                    String label = groupLabels.get(groupname);
                    String userInitiated;
                    String eventDetail;
                    String eventValue;
                    // With grants, each group is reported as granted or denied, with a "desired"
                    // field and userInitiated "true". Without grants, a "requested" event is sent
                    // with an empty userInitiated.
                    if (grants != null) {
                        // The value can be unboxed without a null check because the key comes from
                        // the same map's key set and every stored value is non-null.
                        boolean grant = groups.get(groupname);
                        if (grant) {
                            grant = true;
                            eventDetail = "permission_granted";
                            eventValue = "Permission - Granted";
                        } else {
                            grant = false;
                            eventDetail = "permission_denied";
                            eventValue = "Permission - Denied";
                        }
                        report.putField("desired", String.valueOf(grant));
                        userInitiated = "true";
                    } else {
                        eventDetail = "permission_requested";
                        eventValue = "Permission - Requested";
                        userInitiated = "";
                    }
                    report.putField("event", eventDetail);
                    report.putField("feature", "General");
                    report.putField("trigger", trigger);
                    report.putField("category", "Application");
                    report.putField("action", eventValue);
                    report.putField("label", label);
                    report.putField("interactive", String.valueOf(true));
                    report.putField("userInitiated", userInitiated);
                    rm.report2(report);
                    if (Log2.isLoggable("PermissionUtil", Log.DEBUG)) {
                        Log2.debug("PermissionUtil", "permission trigger: " + trigger + ", event: " + eventDetail + ", label: " + label);
                    }
                }
            }
        }
    }

    public static void reportTutorialScreen(Context context, String trigger) {
        // The triggers "Frictionless FTUE" and "Force Registration" report the generic tutorial
        // screen with an empty userInitiated; every other non-empty trigger reports the feature
        // screen with "true".
        if (isMarshmallowOrLater() && !TextUtils.isEmpty(trigger)) {
            ReportManager2 rm = new ReportManagerDelegate(context.getApplicationContext());
            if (rm.isAvailable2()) {
                Report report = ReportBuilder.create("screen");
                String rpEvent = "Permission - Tutorial - Feature";
                String rpUserInit = "true";
                if ("Frictionless FTUE".equals(trigger) || "Force Registration".equals(trigger)) {
                    rpEvent = "Permission - Tutorial - Generic";
                    rpUserInit = "";
                }
                report.putField("screen", rpEvent);
                report.putField("feature", "General");
                report.putField("trigger", trigger != null ? trigger : " ");
                report.putField("userInitiated", rpUserInit);
                rm.report2(report);
                if (Log2.isLoggable("PermissionUtil", Log.DEBUG)) {
                    Log2.debug("PermissionUtil", "permission trigger: " + trigger + ", screen: " + rpEvent);
                }
            }
        }
    }

    /**
     * Observers are notified through notifyObservers() with no argument, so they learn that a
     * change happened but not which permission changed.
     */
    public static void addPermissionObserver(Observer observer) {
        permissionObservable.addObserver(observer);
    }

    public static void removePermissionObserver(Observer observer) {
        permissionObservable.deleteObserver(observer);
    }

    /**
     * Holds one feature's runtime permissions and whether its write-settings and overlay access
     * must also be checked.
     */
    public static class FeaturePermissions {
        private String featureUri;
        private String[] permissions;
        private boolean checkWriteSettings;
        private boolean checkOverlay;

        public FeaturePermissions(String uri, boolean sysApp, boolean drawApps, String... permissions) {
            this.featureUri = uri;
            this.permissions = permissions;
            this.checkWriteSettings = sysApp;
            this.checkOverlay = drawApps;
        }

        /**
         * Returns only the permissions not yet granted; before M this is always empty because
         * hasPermission returns true there.
         */
        public String[] getPermissions(Context context) {
            return filterDeniedPermissions(context, permissions);
        }

        /**
         * A feature registered without the sysApp flag never reports write-settings access as
         * missing.
         */
        public boolean isWriteSettingsMissing(Context context) {
            if (checkWriteSettings) {
                return !canWriteSettings(context);
            }
            return false;
        }

        /**
         * A feature registered without the drawApps flag never reports overlay access as missing.
         */
        public boolean isOverlayMissing(Context context) {
            if (checkOverlay) {
                return !canDrawOverlays(context);
            }
            return false;
        }
    }

    /**
     * Checks the permission for this app's own process and user ID, whatever component called.
     */
    private static int checkPermissionStatus(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /**
     * Calls Settings.System.canWrite through reflection. Any failure, including a missing method,
     * counts as not allowed, and devices before M count as allowed.
     */
    public static boolean canWriteSettings(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Class<?> sysClass = Class.forName("android.provider.Settings$System");
                return (Boolean) sysClass.getMethod("canWrite", Context.class).invoke(null, context);
            } catch (Exception e) {
                Log2.warn("PermissionUtil", "error", e);
                return false;
            }
        }
        return true;
    }

    /**
     * Works like canWriteSettings but calls Settings.canDrawOverlays: failure gives false, and
     * before M the result is true.
     */
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                final Method drawOverlays = Settings.class.getMethod("canDrawOverlays", Context.class);
                return (Boolean) drawOverlays.invoke(null, context);
            } catch (Exception e) {
                Log2.warn("PermissionUtil", "error", e);
                return false;
            }
        }
        return true;
    }

    /**
     * Before M every permission counts as held, so callers never ask for runtime permissions
     * there.
     */
    public static boolean hasPermission(Context context, String permission) {
        if (!PermissionUtil.isMarshmallowOrLater()) {
            return true;
        }
        return PackageManager.PERMISSION_GRANTED == PermissionUtil.checkPermissionStatus(context, permission);

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean hasUsageStatsAccess(Context context) {
        if (context == null)
            return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PackageManager pm = context.getPackageManager();
            try {
                ApplicationInfo appInfo;
                appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, appInfo.uid, appInfo.packageName);
                return (mode == AppOpsManager.MODE_ALLOWED);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Calls PowerManager.isIgnoringBatteryOptimizations for this package through reflection. A
     * non-Boolean result or any exception gives false, and before M the result is true.
     */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            try {
                final Method isIgnoringBatteryOptimizations = PowerManager.class.getMethod("isIgnoringBatteryOptimizations", String.class);
                Object result = isIgnoringBatteryOptimizations.invoke(pm, context.getPackageName());
                if (result instanceof Boolean) {
                    return (Boolean) result;
                }
            } catch (Exception e) {
                Log2.debug("PermissionUtil", "update visibility...", e);
            }
            return false;
        }
        return true;
    }

    /**
     * Returns true at the first feature that is registered, enabled according to FeatureChecker,
     * and missing write-settings access. Unregistered features are skipped, and an empty array
     * gives false.
     */
    public static boolean anyWriteSettingsMissing(Context context, String[] features) {
        for (String feature : features) {
            FeaturePermissions featurePermissions = PermissionUtil.getFeature(feature);
            if (featurePermissions != null) {
                FeatureChecker checker = new FeatureChecker(context, feature);
                if (checker.isEnabled() && featurePermissions.isWriteSettingsMissing(context)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Works like anyWriteSettingsMissing, but checks overlay access.
     */
    public static boolean anyOverlayMissing(Context context, String[] features) {
        for (String feature : features) {
            FeaturePermissions featurePermissions = PermissionUtil.getFeature(feature);
            if (featurePermissions != null) {
                FeatureChecker checker = new FeatureChecker(context, feature);
                if (checker.isEnabled() && featurePermissions.isOverlayMissing(context)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null arrays and null entries are skipped, the result is never null, and duplicate entries in
     * the input stay in the output.
     */
    public static String[] filterDeniedPermissions(Context context, String[] permissions) {
        ArrayList<String> requiredPerms = new ArrayList<>();
        if (permissions != null) {
            for (String permission : permissions) {
                if (permission != null) {
                    if (!PermissionUtil.hasPermission(context, permission)) {
                        requiredPerms.add(permission);
                    }
                }
            }
        }
        String[] result = requiredPerms.toArray(new String[0]);
        return result;
    }

    /**
     * Null entries are skipped and a null array counts as all granted. Unlike hasPermission, this
     * calls checkPermissionStatus directly, after its own version check.
     */
    public static boolean hasAllRuntimePermissions(Context context, String[] permissions) {
        if (isMarshmallowOrLater() && permissions != null) {
            for (String permission : permissions) {
                if (permission != null) {
                    if (checkPermissionStatus(context, permission) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * The provider must not be null on M or later. An empty or null list counts as all granted,
     * and checking stops at the first permission that is not granted.
     */
    public static boolean hasAllPermissions(Context context, PermissionProvider provider) {
        boolean hasAll = true;
        if (PermissionUtil.isMarshmallowOrLater()) {
            String[] perms = provider.getRequiredPermissions();
            if (perms != null && perms.length != 0) {
                for (String perm : perms) {
                    if (checkPermissionStatus(context, perm) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
            }
        }
        return hasAll;
    }

    /**
     * An empty array gives true; {true, false} gives false at the second element.
     */
    public static boolean allTrue(boolean[] bools) {
        for (boolean bool : bools) {
            if (!bool) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the not yet granted permissions of the given feature URIs, without duplicates
     *
     * @param context  the context
     * @param features the features for which permissions are required
     * @return the permissions, guaranteed not to be {@code null}
     */
    public static String[] getFeaturePermissions(Context context, String[] features) {
        // The set removes duplicates that appear across several features, so the order of the
        // returned array is not fixed.
        Set<String> permsSet = new HashSet<>();
        for (String feature : features) {
            FeaturePermissions featurePermissions = PermissionUtil.getFeature(feature);
            if (featurePermissions != null) {
                permsSet.addAll(Arrays.asList(featurePermissions.getPermissions(context)));
            }
        }
        return permsSet.toArray(new String[0]);
    }

    /**
     * Takes feature URIs, keeps only those that FeatureChecker reports as enabled, and then
     * returns the permissions those features still lack, with no duplicates.
     */
    public static String[] filterUsablePermissions(Context context, String[] features) {
        List<String> filteredFeatures = new ArrayList<>();
        for (String feature : features) {
            FeatureChecker checker = new FeatureChecker(context, feature);
            if (checker.isEnabled()) {
                filteredFeatures.add(feature);
            }
        }

        String[] perms = getFeaturePermissions(context, filteredFeatures.toArray(new String[0]));
        return perms;
    }

    /**
     * The single shared instance is created in the static initializer, and every observer is added
     * to it and notified through it.
     */
    private static class PermissionObservable extends Observable {
        // overridden so the enclosing class can mark a change
        @Override
        protected void setChanged() {
            super.setChanged();
        }
    }

}
