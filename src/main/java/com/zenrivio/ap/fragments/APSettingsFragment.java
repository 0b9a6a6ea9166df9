/*
 * Privacy settings screen built from the "ap" preferences and an XML resource, with a real-time
 * scan checkbox and a scan interval list. After the preferences are created, both are synced from
 * PrivacySettings and get this fragment as their change listener. Turning real-time scan on takes
 * effect at once. Turning it off is rejected and replaced by a warning dialog whose turn-off
 * button disables the scan, unchecks the box and sends an event report. Interval changes are saved
 * and the list summary is refreshed.
 */
package com.zenrivio.ap.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.zenrivio.AppPrivacy.config.ApConfig;
import com.zenrivio.AppPrivacy.config.IntervalSetting;
import com.zenrivio.AppPrivacy.settings.PrivacySettings;
import com.zenrivio.app.AppDialog;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;

public class APSettingsFragment extends PreferenceFragment
implements Preference.OnPreferenceChangeListener
{
   // Dialog id of the "turn off real-time scan" warning
   private static final int DIALOG_WARNING = 1;

   public APSettingsFragment()
   { }

   /**
    * Syncs the checkbox and interval list from stored settings, skipping each step when detached
    * or when the preference is absent. The interval list gets its listener even when no interval
    * is stored.
    */
   private void updateRealtimeScanPrefs()
   {
      Activity activity = getActivity();
      if (activity != null)
      {
         PrivacySettings privacySettings = PrivacySettings.getInstance(activity);
         if (privacySettings != null)
         {
            boolean isRealtimeEnabled = privacySettings.isRealtimeScanEnabled();
            CheckBoxPreference realtimeScan = (CheckBoxPreference) findPreference("ap_pref_key_realtimescan");
            if (realtimeScan != null)
            {
               realtimeScan.setChecked(isRealtimeEnabled);
               realtimeScan.setOnPreferenceChangeListener(this);
            }

            IntervalSetting interval = privacySettings.getIntervalSetting();
            ListPreference ossIntervalPref = (ListPreference)findPreference("ap_pref_key_oss_interval");
            if(ossIntervalPref != null){
            	ossIntervalPref.setOnPreferenceChangeListener(this);
	            if (interval != null)
	            {
	               // Stored interval values start at 1 and list indices at 0, e.g. value 2 selects
	               // the second entry, whose label then fills the summary.
	               ossIntervalPref.setValueIndex(interval.value-1);
	               ossIntervalPref.setSummary(getString(ResourceIds.StringRes.ap_settings_oss_interval_summary,
	            		   ossIntervalPref.getEntry()));
	            }
            }
         }
      }
   }

   @Override
   protected void onInitializeAttributes(Context context)
   {
      preferencesName = "ap";
      preferencesXml = ResourceIds.XmlRes.preference_ap;
      screenTitle = context.getText(ResourceIds.StringRes.privacy_string);
   }

   @Override
   protected void onCreatePreferences(Bundle savedInstanceState)
   {
      super.onCreatePreferences(savedInstanceState);
      // Runs after super so the preferences are in place for findPreference.
      updateRealtimeScanPrefs();
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog = null;
      final Activity activity = getActivity();
    
      // Other ids, or a detached fragment, fall through to the base implementation.
      if (activity != null && DIALOG_WARNING == id)
      {
         dialog = new AppDialog.DialogBuilder(activity)
               .setIcon(0)
               .setMessage(getString(ResourceIds.StringRes.ap_popup_disabled))
               .setPositiveButton(ResourceIds.StringRes.btn_let_on,
                  0,
                  new DialogInterface.OnClickListener(){
                     // Keeping the scan on needs no action: the box stayed checked because
                     // onPreferenceChange rejected the change.
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                     }
                  })
               .setNegativeButton(ResourceIds.StringRes.btn_turn_off,
                  1,
                  new DialogInterface.OnClickListener(){
                     @Override
                     public void onClick(DialogInterface dialog,int which)
                     {
                        ApConfig.getInstance(activity).setRealtimeScanEnabled(false);
                        // setChecked updates the box directly without calling onPreferenceChange,
                        // so the warning does not reopen.
                        CheckBoxPreference realtimeScan = (CheckBoxPreference) getPreferenceScreen().findPreference("ap_pref_key_realtimescan");
                        realtimeScan.setChecked(false);
                        
                        // The report is sent only when still attached and the reporter is
                        // available.
                        if(getActivity()!= null){
                           ReportManager2 reporter = new ReportManagerDelegate(getActivity().getApplicationContext());
                           if (reporter.isAvailable2()) {
                           
		                           	Report report = ReportBuilder.create("event");
		                           	report.putField("event", "settings_privacy_auto_privacy_scan_disabled");
		                           	report.putField("category", "Settings");
		                           	report.putField("action", "Auto Privacy Scan Disabled");
		                           	report.putField("feature", "General");
		                           	report.putField("screen", "Settings - Privacy");
		                           	report.putField("interactive",String.valueOf(true));
		                           	report.putField("desired",String.valueOf(false));
		                           	report.putField("userInitiated", String.valueOf(true));
		                           	reporter.report2(report);
                           }
                        }
                     }
                  }).create();
      }
      else {
         dialog = super.onCreateDialog(id);
      }
      
      return dialog;
   }


   @Override
   public boolean onPreferenceChange(Preference preference, Object newValue)
   {
      // Starts false so any change is rejected when detached or when settings are missing.
      boolean allow = false;
      final String key = preference.getKey();

      Activity activity = getActivity();
      if (activity != null)
      {
         PrivacySettings privacySettings = PrivacySettings.getInstance(activity);
         if (privacySettings != null)
         {
            allow = true;
            if ("ap_pref_key_realtimescan".equals(key))
            {
               boolean enabled = ((Boolean) newValue).booleanValue();
               if (enabled)
               {
                  privacySettings.setRealtimeScan(true);
               }
               else
               {
                  // Unchecking is rejected here; the dialog's turn-off button carries it out
                  // instead.
                  showDialog(DIALOG_WARNING);
                  allow = false;
               }
            }
            else if ("ap_pref_key_oss_interval".equals(key))
            {
               // newValue is the entry value string, e.g. "3" stores interval 3 and selects index
               // 2.
               int interval = Integer.parseInt((String)newValue);
               IntervalSetting settings = privacySettings.getIntervalSetting();
               settings.value = interval;
               privacySettings.saveIntervalSetting(settings);
               
	           ListPreference ossIntervalPref = (ListPreference)preference;
	           {
            	   // Selecting the index here lets getEntry return the new label for the summary
            	   // before the change is applied.
            	   ossIntervalPref.setValueIndex(interval-1);
		           ossIntervalPref.setSummary(getString(ResourceIds.StringRes.ap_settings_oss_interval_summary,
		        		   ossIntervalPref.getEntry()));
	           }
            }
         }
      }

      return allow;
   }

}
