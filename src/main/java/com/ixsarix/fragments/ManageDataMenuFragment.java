/*
 * Drives the backup part of a data-management screen, which has two status rows: one for the last
 * manual backup and one for the auto-backup switch. Both rows are rebuilt by refreshBackupState
 * from backup timestamps and flags read from AppConfigStore. Redraws happen on view creation, on
 * resume, whenever the BackupManager live data changes (observed between onStart and onStop), and
 * when the auto-backup preference key changes. Dialogs are managed by numeric id (1 and 2 are
 * settings popups, 3 is a reminder). A permission guide started with request code 10003 leads, on
 * RESULT_OK, to a second permission request.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.app.AppDialog;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.GuideIntentFactory;
import com.zenrivio.app.ToastFactory;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.fragment.FragmentHost;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.backup.BackupManager;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.TimeUtils;

import java.text.DateFormat;

/**
 * Listens to the default SharedPreferences only while started (registered in onStart, unregistered
 * in onStop), so the auto-backup row follows the "pref_auto_backup_enabled_key" value while the
 * screen is visible.
 */
public final class ManageDataMenuFragment extends SubPaneFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	private View backupStatePane;
	private ImageView backupIndicator;
	private TextView backupState;
	private View autoBackupStatePane;
	private ImageView autoBackupIndicator;
	private TextView autoBackupState;
	private TextView backupContent;
	/**
	 * Created in onActivityCreated and attached in onStart, so it exists before it is observed;
	 * onStop removes the same instance.
	 */
	private Observer<Boolean> backupObserver;
	/**
	 * Set in onViewStateRestored: true only when there is no saved state. It gates the auto-backup
	 * settings popup (dialog 2) so the popup is not shown again when the view is restored from
	 * saved state.
	 */
	private boolean isFirstOpen = true;
	
	private static final java.lang.String TAG = "ManageDataMenuFragment";
	/**
	 * The defaults describe "no backup recorded": zero millis, -1 days, empty date and null items.
	 * buildBackupSummary overwrites all of these together, and only when it finds a non-zero
	 * timestamp.
	 */
	class BackupSummary {
		long lastBackupMillis = 0;
		int daysSinceBackup = -1;
		String lastBackupDate = "";
		double hoursSinceBackup = 0;
		String backedUpItems = null;
	}
	
	/**
	 * Runs granted on the UI thread at once when no backup-feature permission is denied. Otherwise
	 * it asks for the denied ones through BaseActivity, so the host activity must be a
	 * BaseActivity or the cast throws. denied runs if any grant result is false. If the fragment
	 * is detached, neither runnable runs.
	 */
	private void checkBackupPermission(final Runnable denied, final Runnable granted) {
        final Activity activity = getActivity();
        if (activity == null) return;

        String[] perms = PermissionUtil.filterDeniedPermissions(activity, PermissionUtil.getFeaturePermissions(activity, new String[] {
                activity.getString(ResourceIds.StringRes.feature_backup),
        }));

        if (perms == null || perms.length == 0) {
            UiThread.post(granted);
            return;
        }

        // Reports the request before asking, with null results. The callback reports again with
        // the per-feature results.
        PermissionUtil.reportPermissionEvent(activity, "Backup", perms, null);
        BaseActivity baseActivity = (BaseActivity) activity;
        baseActivity.requestPermissions(perms, new BaseActivity.PermissionCallback() {

            @Override
            public void onPermissionsResult(String[] perms, boolean[] grantResults, String[] features, boolean[] results) {
                PermissionUtil.reportPermissionEvent(activity.getApplicationContext(), "Backup", features, results);
                if (PermissionUtil.allTrue(grantResults)) {
                    UiThread.post(granted);
                } else {
                    UiThread.post(denied);
                }
            }
        });
	    
	}
	
	/**
	 * Opens the permission guide screen for the given permissions and does nothing when the array
	 * is null or empty. The description uses the plural text for two or more permissions and the
	 * single-permission text for exactly one. Request code 10003 is what onActivityResult matches
	 * to reach handlePermissionResult.
	 */
	private void showPermissionGuide(String[] permissions) {
	    if (permissions == null || permissions.length == 0) {
	        return;
	    }
	    
	    Bundle data = new Bundle();
	    data.putString("title", getString(ResourceIds.StringRes.ws_manage_data_permission_title));
	    if (permissions.length > 1) {
	        data.putString("description", getString(ResourceIds.StringRes.ws_manage_data_permission_desc));
        } else {
            data.putString("description", getString(ResourceIds.StringRes.ws_manage_data_permission_desc_one));
        }
        data.putStringArray("permissions", permissions);
        data.putString("Trigger", "Backup");
        Intent intent = GuideIntentFactory.createIntent(getActivity(), "mcafee.intent.action.permission_guide");
        // FLAG_ACTIVITY_CLEAR_TOP reuses a guide activity already in the task and finishes any
        // activities above it, instead of stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(data);
        startActivityForResult(intent, 10003);
	}
	
	/**
	 * Hides both rows when the backup menu feature is disabled. No branch here sets the
	 * auto-backup row visible again. A stored initial-backup value of 2 hides only the
	 * manual-backup row; any other value shows it and redraws its text.
	 */
	private void refreshBackupState() {
		Activity activity = getActivity();
		if(activity != null){
			if(!WSFeatureConfig.EMainMenu_BackupData.isEnabled(activity)){
				backupStatePane.setVisibility(View.GONE);
				autoBackupStatePane.setVisibility(View.GONE);
			}
			else{
				AppConfigStore appConfigStore = AppConfigStore.getInstance(activity);
				if ( appConfigStore.getInitialBackupDate() == 2){
					backupStatePane.setVisibility(View.GONE);
				}else{
					backupStatePane.setVisibility(View.VISIBLE);
					updateBackupStateView();
				}
				// commit writes synchronously. If the value actually flips while the listener is
				// registered, onSharedPreferenceChanged also redraws the auto-backup row before
				// the call below does.
				if (!BackupManager.isAutoBackupAvailable(activity.getApplicationContext())) {
					// auto backup can't be used, so switch it off
					Context con = activity.getApplicationContext();
					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(con);
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean(
							"pref_auto_backup_enabled_key", false);
					editor.commit();
				}
				updateAutoBackupView(appConfigStore.isAutoBackupEnabled());
			}
		}
		
	}

	/**
	 * Merges three timestamps in a fixed order: call logs, then SMS, then contacts. It keeps the
	 * newest as lastDate and lists every item backed up within an hour of the running newest.
	 * Example: call logs 10,000,000, SMS 12,000,000 gives a gap of 2,000,000, which is under an
	 * hour, so the list reads "call logs, SMS". Contacts at 20,000,000 gives a gap of 8,000,000,
	 * so the list becomes just "contacts" and lastDate moves to 20,000,000.
	 */
	private BackupSummary buildBackupSummary() {
		BackupSummary summary = new BackupSummary();
		AppConfigStore appConfigStore = AppConfigStore.getInstance(getActivity());
		long smsDate = appConfigStore.getLastSmsBackupTime();
		long callLogDate = appConfigStore.getLastCallLogsBackupTime();
		long contactDate = appConfigStore.getLastContactsBackupTime();
		
		String backedUpItems = null;
		long lastDate = 0;
		// items backed up within an hour of each other are listed together
		long defaultTimeGap = 3600000L;
		long timeGap = 0L;
		
		if (callLogDate > 0) {
			lastDate = callLogDate;
			backedUpItems = getString(ResourceIds.StringRes.ws_call_logs);
		}
		// An older SMS time never moves lastDate and joins the list only within the hour. An equal
		// or newer one becomes lastDate and either extends the list (within the hour) or replaces
		// it. With a call-log time of 0, a zero SMS time takes the newer-or-equal branch, so the
		// list starts as SMS while lastDate stays 0.
		timeGap = Math.abs(smsDate - lastDate);
		String thisItem = getString(ResourceIds.StringRes.ws_sms_name);
		if (smsDate < lastDate) {
			if (timeGap <= defaultTimeGap) {
				if(backedUpItems == null) {
					backedUpItems = thisItem;
				} else {
					backedUpItems += getString(ResourceIds.StringRes.ws_buddies_comma) + thisItem;
				}
			}
		} else {
			if (timeGap <= defaultTimeGap) {
				if(backedUpItems == null) {
					backedUpItems = thisItem;
				} else {
					backedUpItems += getString(ResourceIds.StringRes.ws_buddies_comma) + thisItem;
				}
			} else {
				backedUpItems = thisItem;
			}
			lastDate = smsDate;
		}
		
		// Same rule as the SMS step, applied against whichever of the first two timestamps is
		// newer.
		timeGap = Math.abs(contactDate - lastDate);
		thisItem = getString(ResourceIds.StringRes.ws_contacts);
		if (contactDate < lastDate) {
			if (timeGap <= defaultTimeGap) {
				if(backedUpItems == null) {
					backedUpItems = thisItem;
				} else {
					backedUpItems += getString(ResourceIds.StringRes.ws_buddies_comma) + thisItem;
				}
			}
		} else {
			if (timeGap <= defaultTimeGap) {
				if(backedUpItems == null) {
					backedUpItems = thisItem;
				} else {
					backedUpItems += getString(ResourceIds.StringRes.ws_buddies_comma) + thisItem;
				}
			} else {
				backedUpItems = thisItem;
			}
			lastDate = contactDate;
		}
		
		// When all three timestamps are 0, the item list built above is discarded and the summary
		// keeps its "never" defaults.
		if (lastDate != 0) {
			summary.lastBackupMillis = lastDate;
			// Formats the date in the default locale's medium style. The same string is inserted
			// into every status message below.
			summary.lastBackupDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(lastDate);
			summary.daysSinceBackup = TimeUtils.getDaysSince(lastDate);
			summary.hoursSinceBackup = TimeUtils.getHoursSince(lastDate);
			summary.backedUpItems = backedUpItems;
		}
		
		return summary;
	}
	
	

	/**
	 * Chooses a RiskLevel and a colour, then builds the HTML for the manual-backup row. No backup
	 * means "never" and Reminding. 183 days or more, or any day count other than 0 or 1, means
	 * Reminding. Day 0 and day 1 are Safe. Example: 5 days gives Reminding with "5"; day 0 with
	 * 3.7 hours gives Safe with "3", since the hours are truncated.
	 */
	private void updateBackupStateView() {
		RiskLevel risk = RiskLevel.Safe;
		int textcolor = ResourceIds.ColorRes.text_safe;
		String tempString = null;
		String tempString3;
		
		BackupSummary summary = buildBackupSummary();
		
		if (summary.lastBackupMillis == 0) {           
            textcolor = ResourceIds.ColorRes.text_reminder;
            // Masking with 0x00FFFFFF drops the alpha byte so that %06X prints exactly six hex
            // digits; for example, 0xFF4CAF50 becomes "4CAF50".
            tempString3 = String.format(
                    "<font color=\"#%06X\">%s  </font>",
                    getResources().getColor(textcolor) & 0x00FFFFFF,
                    getString(ResourceIds.StringRes.ws_last_backup_never));
            risk = RiskLevel.Reminding;
        } else {
            if (summary.daysSinceBackup >= 183) {
                risk = RiskLevel.Reminding;  
                textcolor = ResourceIds.ColorRes.text_reminder;
                tempString = StringFormatter.format(getString(ResourceIds.StringRes.report_state_over_six_months),
                                                                            new String[] {summary.lastBackupDate});
            } else {
                risk = RiskLevel.Safe;
                textcolor = ResourceIds.ColorRes.text_safe;
                if (summary.daysSinceBackup == 0) {
                    // On day 0, a positive hour count below 1 gets the "less than an hour" text, 1
                    // or more gets the whole-hours text, and zero or less gets the up-to-date
                    // text.
                    if (summary.hoursSinceBackup > 0) {
                     if(summary.hoursSinceBackup < 1){
                    	 tempString = StringFormatter.format(getString(ResourceIds.StringRes.report_state_lessthan_an_hour_ago),
                                                                   new String[] {summary.lastBackupDate});
                     }else{
                    	 tempString = StringFormatter.format(getString(ResourceIds.StringRes.report_state_hours_ago),
                                 new String[] { Integer.toString((int) summary.hoursSinceBackup), summary.lastBackupDate});
                     }
                        
                    } else {
                        tempString = getString(ResourceIds.StringRes.report_state_uptodate);
                    }
                } else if (summary.daysSinceBackup == 1) {
                   
                    tempString = StringFormatter.format(getString(ResourceIds.StringRes.report_state_days_1),
                                                                   new String[] {summary.lastBackupDate});
                } else {
                    risk = RiskLevel.Reminding;
                    textcolor = ResourceIds.ColorRes.text_reminder;
                    
                    tempString = StringFormatter.format(getString(ResourceIds.StringRes.report_state_days_other),
                                                                   new String[] {
                                                                            Integer.toString(summary.daysSinceBackup), summary.lastBackupDate});
                }
                
            }
		    tempString3 = String.format(
                    "<font>%s</font><font color=\"#%06X\">%s  </font>",
                    getString(ResourceIds.StringRes.ws_last_backup),
                    getResources().getColor(textcolor) & 0x00FFFFFF,
                    tempString);
        }
		// The drawable level is the enum ordinal, so reordering RiskLevel constants changes which
		// indicator image is drawn.
		backupIndicator.setImageLevel(risk.ordinal());
        backupState.setText(Html.fromHtml(tempString3));
        
        // Only a Reminding row is tappable and gets the arrow. A tap checks the backup permissions
        // first, then opens BackupMenuFragment in the sub-pane with tag "md_entry_backup", or
        // shows a toast if permission is refused. A Safe row has its drawables and listener
        // cleared, so a stale listener from an earlier Reminding state cannot fire.
        final boolean remindState = risk.equals(RiskLevel.Reminding);
        if (remindState){
      	  CommonPhoneUtils.setTextDrawables(backupState,0,0, ResourceIds.DrawableRes.ic_right_arrow,0);
        	backupStatePane.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Runnable noPermission = new Runnable() {
                        
                        @Override
                        public void run() {
                            Activity activity = getActivity();
                            if (activity != null) {
                                ToastFactory.createWithResId(activity,
                                        ResourceIds.StringRes.ws_error_no_permission,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    };
                    
                    Runnable hasPermission = new Runnable() {
                        
                        @Override
                        public void run() {
                            // The permission result arrives asynchronously, so the fragment may
                            // already be detached by the time this runs.
                            if (getActivity() != null) {
                                startFragment3(
                                        "com.ixsarix.fragments.BackupMenuFragment",
                                        ResourceIds.IdRes.subPane, null,
                                        "md_entry_backup", null);
                            }
                        }
                    };
                    
                    checkBackupPermission(noPermission, hasPermission);
				}
			});
          	
          }else{
          	backupState.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
          	backupStatePane.setOnClickListener(null);
          }
        backupStatePane.setClickable(remindState);
        backupStatePane.setFocusable(remindState);
        backupStatePane.setFocusableInTouchMode(false);
        
        // The item list only exists when a backup date was found; it is wrapped in the bracket
        // strings, e.g. "(contacts)", and the line is hidden otherwise.
        if(summary.backedUpItems != null){
        	backupContent.setText(getString(ResourceIds.StringRes.ws_buddies_left_brachet) + summary.backedUpItems + getString(ResourceIds.StringRes.ws_buddies_right_brachet));
        	backupContent.setVisibility(View.VISIBLE);
        }else{
        	backupContent.setVisibility(View.GONE);
        }
    }
	
	/**
	 * True only when the backup menu is enabled and at least one source is both available and
	 * enabled. Call logs and SMS count only on devices with telephony; without telephony, contacts
	 * alone decide.
	 */
	private boolean isAutoBackupAllowed() {
	 	return WSFeatureConfig.EMainMenu_BackupData.isEnabled(getActivity()) 
 	 	&& ((WSFeatureConfig.EBackup_Contacts.isAvailable(getActivity()) && WSFeatureConfig.EBackup_Contacts.isEnabled(getActivity())) 
  	 			|| (CommonPhoneUtils.hasTelephony(getActivity()) 
  	 					&& ((WSFeatureConfig.EBackup_CallLogs.isAvailable(getActivity()) && WSFeatureConfig.EBackup_CallLogs.isEnabled(getActivity()))
  	 					|| (WSFeatureConfig.EBackup_Sms.isAvailable(getActivity()) && WSFeatureConfig.EBackup_Sms.isEnabled(getActivity())))));
	}
	
	/**
	 * Level 0 with the "on" text for enabled, level 2 with the "off" text and reminder colour for
	 * disabled. Only the disabled state is tappable. The tap opens settings dialog 1, but only
	 * while isAutoBackupAllowed holds at tap time; otherwise the tap does nothing.
	 */
	private void updateAutoBackupView(boolean isAutoBackupEnable) {
		int autoBackupSwitchdrawLevel = 0;
		int textcolor = ResourceIds.ColorRes.text_safe;
		int autoBackupStatus = ResourceIds.StringRes.state_on;
		if(!isAutoBackupEnable){
			autoBackupSwitchdrawLevel = 2;
			textcolor = ResourceIds.ColorRes.text_reminder;
			autoBackupStatus = ResourceIds.StringRes.state_off;
		}
		autoBackupIndicator.setImageLevel(autoBackupSwitchdrawLevel);
		
		String tempString = String.format(
                "<font>%s</font><font color=\"#%06X\">%s  </font>",
                getString(ResourceIds.StringRes.ws_last_auto_backup),
                getResources().getColor(textcolor) & 0x00FFFFFF,
                getString(autoBackupStatus));
		
		autoBackupState.setText(Html.fromHtml(tempString));
		
		if(!isAutoBackupEnable){
			autoBackupStatePane.setClickable(true);
			autoBackupStatePane.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(isAutoBackupAllowed()){
						showDialog(1);
					}
				}
			});
			CommonPhoneUtils.setTextDrawables(autoBackupState, 0, 0,ResourceIds.DrawableRes.ic_right_arrow, 0);
			
		}else{
			// Clearing the listener and the clickable flag together keeps an enabled row inert.
			autoBackupStatePane.setOnClickListener(null);
			autoBackupStatePane.setClickable(false);
			autoBackupState.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}
	
	/**
	 * Builds dialog 3, which cannot be cancelled, so one of its two buttons must close it. "Later"
	 * only dismisses it. "No" turns the reminder off in AppConfigStore before dismissing.
	 */
	private Dialog createAutoBackupReminder() {
		final Context context = getActivity();
		AppDialog.DialogBuilder builder = new AppDialog.DialogBuilder(getActivity());
		builder.setIcon(0);
		builder.setTitle(ResourceIds.StringRes.ws_backup_auto_security_reminder_dialog_msg);
		builder.setCancelable(false);
		builder.setPositiveButton(ResourceIds.StringRes.auto_security_reminder_dialog_btn_later, 0, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismissDialog(3);
			}
			
		});
		builder.setNegativeButton(ResourceIds.StringRes.auto_security_reminder_dialog_btn_no, 1, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppConfigStore appConfigStore = AppConfigStore.getInstance(context);
				appConfigStore.disableAutoBackupReminder();
				dismissDialog(3);
			}
			
		});
		
		return builder.create();
	}
	
	/**
	 * Runs the shared refreshTask through runOnUiThread, which runs it immediately when already on
	 * the UI thread. Nothing runs while the fragment is detached.
	 */
	private void refreshOnUiThread() {
		Activity activity = getActivity();
		if (activity != null) {
		    activity.runOnUiThread(refreshTask);
		}
	}

	
	/**
	 * Both dialog types inflate the same auto-backup settings layout. Type 2 cannot be cancelled,
	 * and its Close button chains to reminder dialog 3 if auto-backup is still off. Type 1 can be
	 * cancelled and its Close only dismisses. Each dismiss listener passes its own id to
	 * dismissDialog. Any other type returns null.
	 */
	private Dialog createAutoBackupDialog(int dialogType){
		Dialog dialog = null;
		AppDialog.DialogBuilder builder = null; 
		final Context context = getActivity();
		builder = new AppDialog.DialogBuilder(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View autoView = inflater.inflate(ResourceIds.LayoutRes.ws_popup_auto_preference, null);
		builder.setTitle(ResourceIds.StringRes.ws_popup_settings_title);
		builder.setView(autoView);
		
		if(2 == dialogType){
			builder.setCancelable(false);
			builder.setPositiveButton(ResourceIds.StringRes.btn_close, 1, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					AppConfigStore appConfigStore = AppConfigStore.getInstance(context);
					// Reads the stored flag after the popup closes, so changes made inside the
					// popup decide whether the reminder follows.
					if(!appConfigStore.isAutoBackupEnabled()){
						showDialog(3);
					}
				}
			});
			dialog = builder.create();
	        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	            @Override
	            public void onDismiss(DialogInterface dialog) {
	                dismissDialog(2);
	            }
	        });
		}else if(1 == dialogType){
			builder.setCancelable(true);
			builder.setPositiveButton(ResourceIds.StringRes.btn_close, 1, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog = builder.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					dismissDialog(1);
				}
				
			});
		}
		
		return dialog;
	}
	
	private final Handler handler = TaskExecutor.getHandler();
	
	/**
	 * A single shared instance, so every refresh request posts the same runnable.
	 */
	private final Runnable refreshTask = new Runnable() {
        public void run() {
            ManageDataMenuFragment.this.refreshBackupState();
        }
    };
    
    /**
     * Acts only when the guide screen returned RESULT_OK and the fragment is attached. It then
     * requests any permissions from getRequiredPermissions, if there are some. The callback only
     * reports the outcome; it neither refreshes the rows nor starts a backup.
     */
    private void handlePermissionResult(int resultCode) {
        if (resultCode != Activity.RESULT_OK) return;
        
        final Activity activity = getActivity();
        if (activity == null) return;
        
        final String[] perms = getRequiredPermissions();
        if (perms == null || perms.length == 0) return;
        
        PermissionUtil.reportPermissionEvent(activity, "Backup", perms, null);
        BaseActivity baseActivity = (BaseActivity) activity;
        baseActivity.requestPermissions(perms, new BaseActivity.PermissionCallback() {
            
            @Override
            public void onPermissionsResult(String[] perms, boolean[] granted,
                    String[] features, boolean[] results) {
                PermissionUtil.reportPermissionEvent(activity.getApplicationContext(),
                        "Backup", features, results);
                    
            }
        });
    }
	
	/**
	 * Redraws the rows each time the screen resumes. The wipe entry is a child fragment, and its
	 * root view is invalidated and laid out again 100 ms later.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log2.debug(TAG, "onResume called");
		refreshBackupState();
		// re-layout the wipe entry once it is shown
		UiThread.postDelayed(new Runnable() {
			public void run() {
				// Looks the wipe entry up through the child fragment manager. The relayout is
				// skipped when that fragment has no view yet.
				Fragment fragment = (Fragment) getChildFragmentManagerEx().findFragmentById(ResourceIds.IdRes.md_entry_wipe).getFragment();
				if(fragment != null && fragment.getView() != null){
					View view = fragment.getView().getRootView();
					view.invalidate();
					view.requestLayout();
				}
			}
		}, 100);
	}
	
	/**
	 * Undoes exactly the two registrations made in onStart, using the same observer instance and
	 * listener.
	 */
	@Override
	public void onStop() {
		super.onStop();
		BackupManager.getInstance(getActivity().getApplicationContext(), null).getLiveData().removeObserver(backupObserver);
		PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
	}

	

	/**
	 * Only the auto-backup key matters here. A missing value reads as true, so a removed
	 * preference shows the row as on.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if("pref_auto_backup_enabled_key".equals(key)){
			boolean isEnable = sharedPreferences.getBoolean(key, true);
			updateAutoBackupView(isEnable);
		}
	}
	
	/**
	 * Only the guide's request code 10003 is handled. Any exception from the re-request is logged
	 * at debug level and swallowed, so the screen stays up.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10003) {
            try {
                handlePermissionResult(resultCode);
            } catch (Exception e) {
                Log2.debug(TAG, "exception when handle activity result", e);
            }
        }
    }

	/**
	 * Binds the row views first, because refreshBackupState at the end dereferences them. The
	 * auto-backup row is hidden for the free-unlimited configuration. The page summary gets the
	 * server login URL and the product name inserted into HTML with clickable links. If
	 * UseConfigSpecificMethod is thrown, the summary keeps its layout text.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		backupStatePane = view.findViewById(ResourceIds.IdRes.bkup_statePane);
		backupIndicator = (ImageView) backupStatePane
				.findViewById(ResourceIds.IdRes.bkup_indicator);
		backupState = (TextView) backupStatePane
				.findViewById(ResourceIds.IdRes.bkup_state);
		backupContent = (TextView) backupStatePane.findViewById(ResourceIds.IdRes.bkup_contentid);
		autoBackupStatePane = view.findViewById(ResourceIds.IdRes.autobkup_statePane);
		autoBackupIndicator = (ImageView) autoBackupStatePane.findViewById(ResourceIds.IdRes.autobkup_indicator);
		autoBackupState = (TextView) autoBackupStatePane.findViewById(ResourceIds.IdRes.autobkup_state);
		
		if ( ConfigManager.getInstance(getActivity().getApplicationContext())
                .getBooleanConfig(ConfigManager.Configuration.IS_FREE_UNLIMITED_PRODUCT)) {
		    autoBackupStatePane.setVisibility(View.GONE);
		} 
				
				
		TextView ps = (TextView) view.findViewById(ResourceIds.IdRes.pageSummary);
        if(ps != null) {
            String productName = getString(ResourceIds.StringRes.app_name);
            try {
            	
                String url = ConfigManager.getInstance(getActivity().getApplicationContext())
                .getConfig(ConfigManager.Configuration.SERVER_LOGIN_URL).getValue();
            ps.setText(Html.fromHtml(getString(ResourceIds.StringRes.ws_backup_restore_wipe_content, new Object[]{url,productName})));
            ps.setLinksClickable(true);
            ps.setMovementMethod(LinkMovementMethod.getInstance());
            } catch ( UseConfigSpecificMethod e) {
                Log2.debug(TAG, "onViewCreated", e);
            }
        }
        TextView headerView  =(TextView)view.findViewById(ResourceIds.IdRes.pageTitle);
        if (headerView != null)
        	headerView.setText(ResourceIds.StringRes.ws_bkup_main_title);
        
		TextView showWarningTextView = (TextView) view.findViewById(ResourceIds.IdRes.dataChargeWarnning);
		ConfigManager instance = ConfigManager
				.getInstance(getActivity());
		// The data-charge warning shows only when the config asks for it and the device has
		// telephony; the view is left untouched when either object is missing.
		if((showWarningTextView != null) && (instance != null)){
		    boolean isTelephony = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	        showWarningTextView.setVisibility((instance.shouldShowDataChargeWarning() && isTelephony) ? View.VISIBLE : View.GONE);
		}
		refreshBackupState();

	}

	@Override
	public void onSaveInstanceState(Bundle planeBundle) {
		super.onSaveInstanceState(planeBundle);
	}

	/**
	 * Shows settings dialog 2 only when every condition holds: the product is not free-unlimited,
	 * auto-backup is allowed but currently off, the reminder is still enabled, and there is no
	 * saved state.
	 */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if(savedInstanceState != null){
            isFirstOpen = false;
        }
        else{
            isFirstOpen = true;
        }
		AppConfigStore appConfigStore = AppConfigStore.getInstance(getActivity().getApplicationContext());
		ConfigManager config = ConfigManager.getInstance(getActivity().getApplicationContext());
		boolean isShowAutoBackup = appConfigStore.isAutoBackupEnabled();
		boolean autoBackupReminderEnabled = appConfigStore.isAutoBackupReminderEnabled();
		if(!config.getBooleanConfig(ConfigManager.Configuration.IS_FREE_UNLIMITED_PRODUCT) && isAutoBackupAllowed() && !isShowAutoBackup && autoBackupReminderEnabled && isFirstOpen){
			showDialog(2);
			
		}
	}

	/**
	 * The observer ignores its Boolean payload, so any emitted value triggers a full refresh. The
	 * permission guide is then launched, and showPermissionGuide returns early when nothing is
	 * required.
	 */
	@Override
	public void onActivityCreated(Bundle outState) {
		super.onActivityCreated(outState);
		backupObserver = new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean anyChanges) {
                if (getActivity() != null) {
                    refreshOnUiThread();
                }
            }
		};
		
		showPermissionGuide(getRequiredPermissions());
	}

	/**
	 * Maps ids to builders: 1 and 2 share createAutoBackupDialog with different behaviour, and 3
	 * is the reminder. Unknown ids yield null.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogID) {

		Dialog dialog = null;
		switch (dialogID) {
		case 3:
			dialog = createAutoBackupReminder();
			break;
		case 2:
            dialog = createAutoBackupDialog(dialogID);
            break;
		case 1:
			dialog = createAutoBackupDialog(dialogID);
			break;
		}

		return dialog;
	}

	/**
	 * Observes with this fragment as lifecycle owner, so delivery pauses automatically when it
	 * stops. The explicit removal in onStop pairs with this call.
	 */
	@Override
	public void onStart() {
		super.onStart();
		BackupManager.getInstance(getActivity().getApplicationContext(), null).getLiveData().observe(this, backupObserver);
		PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
	}

	protected boolean startFragment3(String className, int containerId, String name, String tag, Bundle args) {
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "startFragment : " + className + " :" + containerId + " :" + name);
		}
		// Returns false for a null class name or for any failure, including a host that is not a
		// FragmentHost. executePendingTransactions makes the add take effect before returning.
		// A screen without the container gets the fragment in its content.
		if (className != null) {
			try {
				FragmentManagerEx manager = ((FragmentHost) getActivity()).getFragmentManagerEx();
				// Falls back to android.R.id.content when the activity has no view with the given
				// container id. The tag is what later lookups use, and a null name still adds an
				// unnamed back-stack entry.
				manager.beginTransaction().addFragmentWithTag(getActivity().findViewById(containerId) != null ? containerId : android.R.id.content, Fragment.instantiate(getActivity(), className, args), tag).addToBackStack(name).commit();
				manager.executePendingTransactions();
				return true;
			} catch (Exception e) {
				if (Log2.isLoggable(TAG, Log.DEBUG)) {
					Log2.debug(TAG, "startFragment(" + className + ")", e);
				}
			}
		}
		return false;
	}

    /**
     * Returns an empty array while detached. Otherwise it returns three names, in order: backup,
     * restore and wipe.
     */
    @Override
    protected String[] getFeatureNames() {
        Activity activity = getActivity();
        if(activity == null){
            return new String[]{};
        }else{
            return new String[]{
                    activity.getString(ResourceIds.StringRes.feature_backup),
                        activity.getString(ResourceIds.StringRes.feature_restore),
                        activity.getString(ResourceIds.StringRes.feature_wipe)
            };
        }
    }

    /**
     * Sets the inherited feature and layoutResId fields; the layout id chosen here is the one that
     * holds the views bound in onViewCreated.
     */
    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        feature = context.getString(ResourceIds.StringRes.feature_md_mainpage);
        layoutResId = ResourceIds.LayoutRes.bkup_restore_wipe;
    }

}
