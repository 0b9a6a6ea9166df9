/*
 * Shows a security-report card that summarizes the most recent backup of call logs, SMS and
 * contacts. updateReportView calls buildBackupStatus to read the stored timestamps and group items
 * backed up together. It then picks a title and a coloured, age-based detail line and sets both as
 * HTML. The card refreshes on resume, whenever the backup manager's LiveData changes, and when the
 * auto-backup preference changes. Both listeners are registered in onResume and removed in
 * onPause, and tapping the card opens the backup screen.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.fragment.toolkit.SecurityReportEntryFragment;
import com.zenrivio.resources.R;
import com.zenrivio.config.PreferenceUtils;
import com.ixsarix.backup.BackupManager;
import com.ixsarix.backup.BaseBackup;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.utils.TimeUtils;
import com.ixsarix.utils.StringFormatter;

public class ManageDataReportFragment extends SecurityReportEntryFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private Uri reportUri = null;

    private final Handler handler = TaskExecutor.getMainHandler();

    /**
     * Snapshot of the latest backup. The defaults (time 0, days -1, empty date text, null items)
     * stay in place when no item has a recorded backup time.
     */
    class BackupStatus {

        long lastBackupTime = 0;
        int daysSinceBackup = -1;
        String backupDateText = "";
        double hoursSinceBackup = 0;
        String backedUpItemsText = null;
    }

    /**
     * The emitted Boolean is ignored; any change just posts a full redraw to the UI thread.
     * getActivity() is null once the fragment is detached, and the post is skipped then.
     */
    private final Observer<Boolean> backupStateListener = new Observer<Boolean>() {

        @Override
        public void onChanged(final Boolean states) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(refreshUiRunnable);
            }
        }
    };

    /**
     * This single runnable is shared by the LiveData observer and the preference listener, so both
     * paths redraw the same way.
     */
    private final Runnable refreshUiRunnable = new Runnable() {

        @Override
        public void run() {
            updateReportView();
        }
    };

    /**
     * Walks call logs, then SMS, then contacts, keeping a running latest time. An item at least as
     * new as the latest becomes the new latest. It joins the list if it is within one hour of the
     * old latest; otherwise it replaces the list. An older item is listed only if it is within one
     * hour. Example: call logs 10:00, SMS 10:30, contacts 08:00 gives call logs and SMS (30 min
     * apart), latest 10:30, and contacts are dropped (2.5 h older).
     */
    private ManageDataReportFragment.BackupStatus buildBackupStatus() {
        ManageDataReportFragment.BackupStatus status = new ManageDataReportFragment.BackupStatus();
        final Context context = getActivity();
        AppConfigStore appConfigStore = AppConfigStore.getInstance(context);
        long smsTime = appConfigStore.getLastSmsBackupTime();
        long callLogTime = appConfigStore.getLastCallLogsBackupTime();
        long contactTime = appConfigStore.getLastContactsBackupTime();
        long lastBackupTime = 0;
        long timediff = 0;
        String backedUpItems = null;

        // A zero call-log time leaves the running latest at 0, so the SMS check below compares
        // against 0.
        if (callLogTime > 0) {
            backedUpItems = getString(R.string.ws_call_logs);
            lastBackupTime = callLogTime;
        }

        // Items backed up within one hour of the latest backup are listed together
        timediff = Math.abs(smsTime - lastBackupTime);
        String strTemp = getString(R.string.ws_sms_name);
        // Equal times count as newer, so two items stamped identically are both kept.
        if (smsTime >= lastBackupTime) {
            if (timediff <= 3600000L) {
                backedUpItems = backedUpItems == null ? strTemp : (backedUpItems + getString(R.string.ws_buddies_comma) + strTemp);
            } else {
                backedUpItems = strTemp;
            }
            lastBackupTime = smsTime;
        } else if (timediff <= 3600000L) {
            backedUpItems = backedUpItems == null ? strTemp : (backedUpItems + getString(R.string.ws_buddies_comma) + strTemp);
        }

        // Contacts are compared with whichever of the call-log or SMS time won above, not with
        // both.
        timediff = Math.abs(contactTime - lastBackupTime);
        strTemp = getString(R.string.ws_contacts);
        if (contactTime >= lastBackupTime) {
            if (timediff <= 3600000L) {
                backedUpItems = backedUpItems == null ? strTemp : (backedUpItems + getString(R.string.ws_buddies_comma) + strTemp);
            } else {
                backedUpItems = strTemp;
            }
            lastBackupTime = contactTime;
        } else if (timediff <= 3600000L) {
            backedUpItems = backedUpItems == null ? strTemp : (backedUpItems + getString(R.string.ws_buddies_comma) + strTemp);
        }

        // Zero here means no item has a nonzero time, so any items text built from zero timestamps
        // is discarded. updateReportView then shows the never or in-progress title.
        if (lastBackupTime != 0) {
            status.lastBackupTime = lastBackupTime;
            status.backupDateText = TimeUtils.formatTimestamp(context, lastBackupTime);
            status.daysSinceBackup = TimeUtils.getDaysSince(lastBackupTime);
            status.hoursSinceBackup = TimeUtils.getHoursSince(lastBackupTime);
            status.backedUpItemsText = backedUpItems;
        }

        return status;
    }

    /**
     * The title defaults to "last backup complete". The detail line depends on age: 183 days or
     * more uses the reminder colour. Within 0 days it shows "less than an hour" under 1 hour,
     * whole hours at 1 hour or more, or up to date when hours are not positive. 1 day is shown in
     * the safe colour, and 2 to 182 days shows the day count in the reminder colour. Example: 0
     * days, 5.7 hours gives "5" hours via the int cast.
     */
    private void updateReportView() {
        Context context = getActivity();
        // Listeners can fire after detach, and getString and getResources need an attached
        // fragment.
        if (context == null || !isAdded()) {
            return;
        }

        BackupStatus status = buildBackupStatus();
        String titleText = String.format("<font>%s</font>",
                getString(R.string.ws_last_backup_complete));
        int colorId = R.color.text_reminder; // default is reminder
        String details = null;
        if (status.lastBackupTime == 0) {
            int backupInit = AppConfigStore.getInstance(context).getInitialBackupDate();
            // Initial-backup states 0 and 1 both mean never; 2 means the first backup is running.
            // Any other value keeps the default "complete" title with no details.
            switch (backupInit) {
                case 0:
                case 1:
                    titleText = String.format("<font>%s</font>",
                            getString(R.string.ws_last_backup_never));
                    break;
                case 2:
                    titleText = String.format("<font>%s</font>",
                            getString(R.string.ws_initial_backup_in_progress));
                    break;
            }
        } else {
            // 183 days is roughly six months; this branch keeps the reminder colour set above.
            if (status.daysSinceBackup >= 183) {
                String formatString = getString(R.string.report_state_over_six_months);
                details = StringFormatter.format(formatString,
                        new String[]{status.backupDateText}
                );
            } else {
                colorId = R.color.text_safe; // default is safe
                if (status.daysSinceBackup == 0) {
                    if (status.hoursSinceBackup > 0) {
                        if (status.hoursSinceBackup < 1) {
                            String formatString = getString(R.string.report_state_lessthan_an_hour_ago);
                            details = StringFormatter.format(formatString,
                                    new String[]{status.backupDateText});
                        } else {
                            String formatString = getString(R.string.report_state_hours_ago);
                            details = StringFormatter.format(formatString,
                                    new String[]{Integer.toString((int) status.hoursSinceBackup),
                                            status.backupDateText}
                            );
                        }
                    } else {
                        details = getString(R.string.report_state_uptodate);
                    }
                } else if (status.daysSinceBackup == 1) {
                    String formatString = getString(R.string.report_state_days_1);
                    details = StringFormatter.format(formatString,
                            new String[]{status.backupDateText});
                } else {
                    colorId = R.color.text_reminder;
                    String formatString = getString(R.string.report_state_days_other);
                    details = StringFormatter.format(
                            formatString,
                            new String[]{Integer.toString(status.daysSinceBackup),
                                    status.backupDateText}
                    );
                }
            }
            // The resource colour is masked to its low 24 bits for the #RRGGBB form. For example,
            // 0xFF33AA55 becomes "33AA55", so the alpha byte is dropped.
            details = String.format("<font>%s</font>" + "<font color=\"#%06X\">%s</font>",
                    getString(R.string.ws_last_backup),
                    getResources().getColor(colorId) & 0xffffff,
                    details);
        }

        // While any backup is running, the in-progress title overrides whatever title was chosen
        // above.
        String gmailSubtitle = BaseBackup.isBackupRunning() ?
                String.format("<font>%s</font>", getString(R.string.ws_initial_backup_in_progress)) :
                titleText;
        setTitle(Html.fromHtml(gmailSubtitle));
        // The summary field and the shown summary are set together; null clears both when no
        // backup is recorded.
        if (details == null) {
            summary = null;
            setSummary(null);
        } else {
            summary = Html.fromHtml(details);
            setSummary(Html.fromHtml(details));
        }
        refresh();
    }

    /**
     * Removes exactly the two listeners added in onResume, so no redraw is posted while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        BackupManager.getInstance(getActivity().getApplicationContext(), null)
                .getLiveData().removeObserver(backupStateListener);
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Opens the backup screen; FLAG_ACTIVITY_SINGLE_TOP reuses that screen if it is already on
     * top. Returns true even when detached.
     */
    @Override
    public boolean onActionSelected() {
        final Activity activity = getActivity();
        if (activity != null) {
            Intent i = new Intent("mcafee.intent.action.main.backup");
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(i);
        }
        return true;
    }

    /**
     * Observing with this fragment as lifecycle owner ties delivery to its lifecycle. The
     * immediate redraw catches changes made while paused, when no listener was registered.
     */
    @Override
    public void onResume() {
        super.onResume();
        BackupManager.getInstance(getActivity().getApplicationContext(), null)
                .getLiveData().observe(this, backupStateListener);
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .registerOnSharedPreferenceChangeListener(this);
        updateReportView();
    }

    /**
     * An unregistered user gets a disabled card instead of the base license handling.
     */
    @Override
    public void onLicenseChanged() {
        if (PreferenceUtils.getBoolean(getActivity(), "user_registered")) {
            super.onLicenseChanged();
        } else {
            setDisabled(true);
        }
    }

    /**
     * Only the auto-backup key triggers a redraw; other preference changes are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Activity activity = getActivity();
        if (activity != null && "pref_auto_backup_enabled_key".equals(key)) {
            activity.runOnUiThread(refreshUiRunnable);
        }
    }
}
