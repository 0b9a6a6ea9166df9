/*
 * Shows a guide screen asking the user to enable accessibility when the app is on its main screen
 * and offers features that need it. onCreate records the hosting activity's intent action and
 * registers for changes to the "datam.cfg" storage. When the "monetization_acc_status" key changes
 * with acceptance trigger "trigger_mainscreen", onStorageChanged calls the observer's onChange
 * directly. That method checks foreground state, accessibility and data reporting, then
 * launchGuideIfNeeded counts the available features into guideCount. If any are found, it posts
 * showGuideScreen to the UI thread after 500 ms. onDestroy removes the storage listener added in
 * onCreate.
 */
package com.quavevex.suite.fragments;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.app.GuideIntentFactory;
import com.zenrivio.assistant.AssistantManager;
import com.zenrivio.datareport.DataMonetizationSettings;
import com.zenrivio.datareport.DataReportChecker;
import com.zenrivio.license.FeatureChecker;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.monitor.AppMonitorPolicy;
import com.zenrivio.monitor.MMSAccessibilityManager;
import com.zenrivio.resources.ResourceIds;
import com.ixsarix.utils.StringFormatter;

import java.util.Iterator;
import java.util.List;

public class AccessibilityGuideFragment extends BaseFragment implements EditableStorage.ChangeListener {
    /**
     * Application context set in onCreate; every feature check and showGuideScreen use it, so they
     * must not run before onCreate.
     */
    private Context context = null;
    /**
     * Action of the hosting activity's intent; it stays null if reading it failed, which makes
     * launchGuideIfNeeded return early.
     */
    private String action = null;
    /**
     * Written by launchGuideIfNeeded and read later by the posted showGuideScreen to choose a
     * singular or plural title.
     */
    private int guideCount = 0;

    private ContentObserver observer = new ContentObserver(TaskExecutor.getHandler()) {

        @Override
        public void onChange(boolean selfChange) {
            Log2.debug("AccessibilityGuideFragment", "Receive onChange.");
            FragmentActivity activity = getActivity();

            // onChange can arrive after the fragment has detached; in that case no guide is shown.
            if (activity == null) {
                Log2.error("AccessibilityGuideFragment", "activity not attached, fail");
            } else {
                try {
                    // The guide is shown only while the app is visible, the accessibility service
                    // is still off and data reporting has not been enabled.
                    if (AccessibilityGuideFragment.isAppInForeground(activity) && !MMSAccessibilityManager.getInstance(activity).isEnabled() && !DataReportChecker.isDataReportEnabled(context)) {
                        launchGuideIfNeeded();
                    }

                } catch (Exception e) {
                    Log2.error("AccessibilityGuideFragment", "launch accessibility failed", e);
                }
            }
        }
    };

    private boolean hasSaFeature(){
        // Requires the "sa" feature and API level 23 or later; unlike the other checks it ignores
        // the monitor policy.
        return new FeatureChecker(context, "sa").isAvailable() && Build.VERSION.SDK_INT >= 23;
    }

    private boolean hasVsmFeature(){
        return (AppMonitorPolicy.getInstance(context).getMonitorPolicy() == AppMonitorPolicy.MonitorPolicy.POLICY_UNAVAILABLE)
                && new FeatureChecker(context, "vsm").isAvailable();
    }

    private void launchGuideIfNeeded(){
        // The guide is shown only when the activity was started with an action ending in the main
        // action; a missing or different action shows nothing.
        if(TextUtils.isEmpty(action) || !action.endsWith("mcafee.intent.action.main")){
            return;
        }

        // The lock, assistant and vsm checks each also require the monitor policy to be
        // POLICY_UNAVAILABLE. Example: lock and vsm available gives guideCount 2 and the plural
        // title.
        guideCount = 0;
        if(hasLockFeature()){
            guideCount++;
        }

        if(hasAssistantFeature()){
            guideCount++;
        }

        if(hasSaFeature()){
            guideCount++;
        }

        if(hasVsmFeature()){
            guideCount++;
        }

        if(guideCount > 0){
            // The launch is posted to the UI thread after 500 ms; exceptions from building or
            // starting the guide are logged rather than propagated.
            UiThread.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        showGuideScreen();
                    }
                    catch (Exception e) {
                        Log2.warn("AccessibilityGuideFragment","error",e);
                    }

                }
            }, 500L);
        }
    }

    private void showGuideScreen(){
        Intent intent = GuideIntentFactory.createIntent(context, "mcafee.intent.action.accessibility_guide");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("icon", ResourceIds.DrawableRes.accessibility_icon_general);

        // More than one feature selects the plural title; exactly one selects the _one variant.
        if (guideCount > 1){
            intent.putExtra("title", getString(ResourceIds.StringRes.title_enable_accessibility));
        }else  {
            intent.putExtra("title", getString(ResourceIds.StringRes.title_enable_accessibility_one));
        }

        intent.putExtra("desc", getString(ResourceIds.StringRes.desc_enable_accessibility));
        intent.putExtra("base-activity", new Intent("mcafee.intent.action.main"));
        String productName = this.context.getString(ResourceIds.StringRes.app_short_name);
        intent.putExtra("product-name", productName);
        intent.putExtra("initiate-generic-screen", "Main Screen");
        // The steps text is steps_enable_accessibility with the product short name substituted
        // through StringFormatter.
        intent.putExtra("steps", StringFormatter.format(getString(ResourceIds.StringRes.steps_enable_accessibility), new String[]{productName}));
        startActivity(intent);
    }

    /**
     * Walks the running processes until one carries this package's name; it returns false if the
     * context is null or no process matches.
     */
    private static boolean isAppInForeground(Context context) {
        if (context != null) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> services = activityManager.getRunningAppProcesses();
            Iterator<ActivityManager.RunningAppProcessInfo> iterator = services.iterator();

            ActivityManager.RunningAppProcessInfo runningServiceInfo;
            do {
                if (!iterator.hasNext()) {
                    return false;
                }

                runningServiceInfo = iterator.next();
            } while (!runningServiceInfo.processName.equals(context.getPackageName()));

            // Only the first process with the package name is checked
            return runningServiceInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        }

        return false;
    }

    private boolean hasLockFeature(){
        AppMonitorPolicy.MonitorPolicy monitorPolicy = AppMonitorPolicy.getInstance(context).getMonitorPolicy();
        return new FeatureChecker(context, "mm|la|ws.lock").isAvailable() && monitorPolicy == AppMonitorPolicy.MonitorPolicy.POLICY_UNAVAILABLE;
    }

    private boolean hasAssistantFeature(){
        AppMonitorPolicy.MonitorPolicy monitorPolicy = AppMonitorPolicy.getInstance(context).getMonitorPolicy();
        return AssistantManager.getInstance(context).isAssistantEnabledForWidget() && monitorPolicy == AppMonitorPolicy.MonitorPolicy.POLICY_UNAVAILABLE;

    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        context = activity.getApplicationContext();
        // Reading the intent action is guarded; on failure action stays null and no guide is ever
        // launched.
        try {
            Intent intent = activity.getIntent();
            action = intent.getAction();
        } catch (Exception e) {
            Log2.warn("AccessibilityGuideFragment","get action exception:",e);
        }

        // The matching removal in onDestroy looks up the same "datam.cfg" storage to unregister
        // this listener.
        EditableStorage storageManger = (EditableStorage)new StorageManagerDelegate(context).getStorage("datam.cfg");
        storageManger.addListener(this);

    }

    @Override
    public void onStorageChanged(EditableStorage editableStorage, String key) {

        if ("monetization_acc_status".equals(key)) {
            String trigger = DataMonetizationSettings.getString(context, "acceptance_trigger", "");
            if ("trigger_mainscreen".equals(trigger)) {
              // Runs the observer's checks straight away instead of waiting for a content change.
              observer.onChange(false);
            }
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EditableStorage storage = (EditableStorage)(new StorageManagerDelegate(context)).getStorage("datam.cfg");
        storage.removeListener(this);
    }
}
