/*
 * Runs one-time branding setup from the stored referrer record on a background thread, then ends
 * the task. runTask checks the branding-initialized flag; when it is unset, a TaskExecutor job
 * calls applyReferrerBranding with the application context, then showBrandingText on the activity,
 * and finally finishTask. applyReferrerBranding is static and copies the referrer's iid, its EULA
 * answer and its device-form overrides into AppConfigStore and ConfigManager. finishTask cancels a
 * notification before handing off to the base class. showBrandingText posts its view changes with
 * runOnUiThread because it is reached from the background job.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.dynamicbranding.GPReferrerHandler;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.utils.CommonPhoneUtils;

public class DynamicBrandingInitializeTaskFragment extends TaskFragment {

    // task is implemented as runnable for background thread
    @Override
    public void runTask() {
        // When branding is already initialized, no background work is started and the task ends at
        // once on the calling thread.
        if (!AppConfigStore.getInstance(getActivity()).isBrandingInitialized()) {
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {

                    // The activity is fetched inside the job because the fragment may be detached
                    // by the time it runs; finishTask is still called when it is null so the task
                    // is ended either way.
                    Activity act = getActivity();

                    if (act != null) {
                        applyReferrerBranding(act.getApplicationContext());
                        showBrandingText(act);
                    }
                    finishTask();
                }
            });

        } else {
            finishTask();
        }
    }

    /**
     * Acts only when ConfigManager enables that branding mode; the view and string are looked up
     * on the worker thread, while the view changes run through runOnUiThread.
     */
    private void showBrandingText(final Activity act) {
        // update the brand icon and text
        if (ConfigManager.getInstance(act.getApplicationContext()).isIntelBrandingEnabled()) {
            final TextView brandingView = (TextView) act.findViewById(ResourceIds.IdRes.branding);
            final String brandingText = act.getString(ResourceIds.StringRes.ws_branding_intel);
            act.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Passing 0 for all four drawables removes any icon, so only the text shows.
                    brandingView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    brandingView.setText(brandingText);
                    brandingView.setVisibility(View.VISIBLE);
                }
            });
        }

    }

    public static void applyReferrerBranding(Context context) {
        AppConfigStore store = AppConfigStore.getInstance(context);
        ConfigManager cf = ConfigManager.getInstance(context);
        // The flag is checked again here because this public static method can be called on its
        // own, not only from runTask.
        if (store.isBrandingInitialized() == false) {
            Log2.debug("DynamicBrandingTaskFragment", "reading Analytics file");
            StorageManagerDelegate storageManager = new StorageManagerDelegate(context);
            EditableStorage storage = (EditableStorage) storageManager.getStorage("branding.referrer");
            // The iid and EULA values are read only when a campaign_name entry exists; otherwise
            // only the device-form steps below run.
            if (storage.contains("campaign_name")) {
                boolean byUser = false;
                store.setReferrerIid(storage.getString("iid", ""));
                String skipEULA = storage.getString("eula", null);
                if (skipEULA != null) {
                    // The EULA counts as accepted for the string "true" or "1"; any other value,
                    // or no value, leaves the EULA state untouched.
                    byUser = (skipEULA.equals(Boolean.TRUE.toString()));
                    byUser = byUser || (skipEULA.equals("1"));
                    if (byUser) {
                        store.setEulaAccepted(true);
                        GPReferrerHandler.onEulaAccepted(context);
                    }
                }
            }
            try {
                // Each override is written only when its key is present, and is stored as the
                // string "true" or "false"; a UseConfigSpecificMethod from setConfig is logged and
                // the later steps still run.
                if (storage.contains("force_tablet")) {
                    cf.setConfig(ConfigManager.Configuration.FORCE_TABLET, String.valueOf(storage.getBoolean("force_tablet", false)));
                }
                if (storage.contains("force_phone")) {
                    cf.setConfig(ConfigManager.Configuration.FORCE_PHONE, String.valueOf(storage.getBoolean("force_phone", false)));
                }
            } catch (UseConfigSpecificMethod e) {
                Log2.debug("DynamicBrandingTaskFragment", "setConfig", e);
            }
            // The store's tablet or phone mode is recorded from CommonPhoneUtils.isTablet on every
            // initialization pass, whether or not a campaign entry existed.
            if (CommonPhoneUtils.isTablet(context)) {
                store.setTabletMode();
            } else {
                store.setPhoneMode();
            }
        }

    }

    /* (non-Javadoc)
     * @see com.zenrivio.fragment.toolkit.TaskFragment#finish()
     */
    @Override
    public void finishTask() {
        Activity act = getActivity();
        if (act != null) {

            // The notification id comes from an integer resource; the cancel is skipped when
            // detached, but the base finishTask still runs.
            NotificationTray.getInstance(act).cancel2(act.getResources().getInteger(ResourceIds.IntegerRes.ws_ntf_corrupt_settings_id));
        }
        super.finishTask();
    }

}
