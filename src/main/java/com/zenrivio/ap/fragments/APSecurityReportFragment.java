/*
 * Shows a privacy entry in a security report: a title chosen by the last scan state and an HTML
 * summary with threat or safe status plus how long ago the last scan ran. refreshReport takes a
 * snapshot of AppPrivacyManager as a ReportState through buildReportState, then writes the title
 * and summary; the summary stays empty while protection is disabled. onResume refreshes and
 * registers for changes only when protection is enabled, and onPause always unregisters. Change
 * callbacks with a flag bit inside 0x16 refresh on the UI thread, and the entry's action opens the
 * privacy main screen.
 */
package com.zenrivio.ap.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Html;

import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.fragment.toolkit.SecurityReportEntryFragment;
import com.zenrivio.resources.ResourceIds;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.TimeUtils;

import java.util.List;

public class APSecurityReportFragment extends SecurityReportEntryFragment implements AppPrivacyManager.PrivacyListener
{
   /**
    * Scan data snapshot. The constructor defaults (-1 days, empty time text, 0 hours) stay in
    * place when the last scan time is 0.
    */
   class ReportState
	{
		int threatCount;
		long lastScanTime;
		int daysSinceScan;
		double hoursSinceScan;
		String timeText;
		int scanState;
		
		public ReportState()
		{
			lastScanTime = -1;
			daysSinceScan = -1;
			timeText = "";
			hoursSinceScan = 0;
			scanState = 0;
		}
		
    	/**
    	 * Equality compares only threatCount, lastScanTime and scanState; the day, hour and text
    	 * fields are derived from lastScanTime.
    	 */
    	@Override
    	public boolean equals(Object object) {
    		boolean equal = true;
    		if(object != this) {
    			equal = object != null && object instanceof ReportState
    					&& ((ReportState) object).threatCount == this.threatCount
    					&& ((ReportState)object).lastScanTime == this.lastScanTime
    					&& ((ReportState)object).scanState == this.scanState;
    		}
    		
    		return equal;
		}
        
    	/**
    	 * The hash depends only on threatCount, which equal states share, so it agrees with
    	 * equals.
    	 */
    	@Override
        public int hashCode() {        	
             String str = Integer.toString(this.threatCount) + " " + Long.toString(this.threatCount);        	 
             return str.hashCode();
        }
	}

   public APSecurityReportFragment() 
   {
   }

   /**
    * Rebuilds the entry from a fresh snapshot, and does nothing when detached.
    */
   private void refreshReport()
   {
      Activity activity = getActivity();
      if(activity != null)
      {
         StringBuffer text = null;
         ReportState state = buildReportState(activity);
         Resources res = activity.getResources();
         // Cleared first so a disabled module, or a state with nothing to show, leaves no old
         // summary behind.
         setSummary((CharSequence) null);

         if (AppPrivacyManager.isEnabled(activity) )
         {
         	// States 0, 3 and 2 each get their own title string, and any other state uses the
         	// generic scan title.
         	if (state.scanState == 0){
         		setTitle(res.getString(ResourceIds.StringRes.ap_scan_never)); 
         	}
         	else if (state.scanState == 3){
         		setTitle(res.getString(ResourceIds.StringRes.ap_scan_canceled)); 
         	}
         	else if (state.scanState == 2){
         		setTitle(res.getString(ResourceIds.StringRes.ap_scan_completed)); 
         	}
         	else setTitle(res.getString(ResourceIds.StringRes.ap_scan_app_title)); 

            int scanThreatCount = state.threatCount;
            
            // A threat line takes precedence over the safe line, in the same order as the main
            // screen's reminder.
            if(scanThreatCount>0)
            {
            	int theColor =  getResources().getColor(ResourceIds.ColorRes.text_reminder);
            	// Drops alpha so %06X yields six hex digits for the font color.
            	int theNewColor = theColor & 0xffffff;
            	String theString = res.getQuantityString(ResourceIds.PluralsRes.ap_module_message_post, 
            			   scanThreatCount, scanThreatCount);
            	text = new StringBuffer();
            	text.append(
                      String.format("<font color=\"#%06X\">%s</font>\n<br>" ,theNewColor, theString ));
            	
            }
            else if (state.scanState == 2)
            {
            	int theColor = getResources().getColor(ResourceIds.ColorRes.text_safe);
            	int theNewColor = theColor & 0xffffff;
            	String theString =res.getString(ResourceIds.StringRes.ap_module_message_none);
            	text = new StringBuffer();
            	text.append(String.format("<font color=\"#%06X\">%s</font><br>" ,theNewColor,theString));
            }
            //process last date,when there is at least one scan
            if (state.lastScanTime != 0)
            {
            	// The time phrase is appended after any status line, or starts the text when there
            	// is none.
            	if(text==null)
            	{
            		text = new StringBuffer();
            	}
            	String theString = res.getString(ResourceIds.StringRes.ap_scan_summary_title)+"  ";
  			  	text.append(theString);
	            // Age buckets are 183 or more days, the same day (split by hours), one day, or
	            // else N days. E.g. daysSinceScan 0 with hoursSinceScan 3.7 prints 3 hours through
	            // the int cast, and hoursSinceScan 0 gives the up-to-date string.
	            if (state.daysSinceScan >= 183) {
	               text.append(StringFormatter.format(getString(ResourceIds.StringRes.report_state_over_six_months), 
	                                                  new String[] {state.timeText} ));
	            } else if (state.daysSinceScan == 0) {
	               if (state.hoursSinceScan > 0) {
	                  if (state.hoursSinceScan < 1) {
	                     text.append(StringFormatter
	                           .format(
	                                   getString(ResourceIds.StringRes.report_state_lessthan_an_hour_ago),
	                                   new String[] { state.timeText } ));

	                  } else {
	                     text.append(StringFormatter
	                           .format(
	                                   getString(ResourceIds.StringRes.report_state_hours_ago),
	                                   new String[] {Integer.toString((int)state.hoursSinceScan), state.timeText } ));
	                  }
	               } else {
	                  text.append(getString(ResourceIds.StringRes.report_state_uptodate ));
	               }
	            } else if (state.daysSinceScan == 1) {
	               text.append(StringFormatter
	                     .format(
	                             getString(ResourceIds.StringRes.report_state_days_1),
	                             new String[] {state.timeText } ));
	            } else {
	               text.append(StringFormatter.format(
	            		   getString(ResourceIds.StringRes.report_state_days_other),
	                                                  new String[] { Integer.toString(state.daysSinceScan), state.timeText } ));
	            }
            }
            if(text!= null)
            {
              setSummary(Html.fromHtml(text.toString()));
            }     
         }
      }
   }

   /**
    * Reads the state, threat count and last scan time; the time-derived fields are filled only
    * when lastScanTime is nonzero.
    */
   private ReportState buildReportState(Context context)
   {
   	  ReportState state = new ReportState();

      long lastScanTime = AppPrivacyManager.getInstance(context).getLastScanTime();
      state.scanState = AppPrivacyManager.getInstance(context).getProtectionState();
      state.threatCount= AppPrivacyManager.getInstance(context).getThreatCount();
      state.lastScanTime = lastScanTime;
      if (lastScanTime != 0) {
         state.timeText = TimeUtils.getTimeText(context, lastScanTime);
         state.daysSinceScan = TimeUtils.getDaysSince(lastScanTime);
         state.hoursSinceScan = TimeUtils.getHoursSince(lastScanTime);
      }

      return state;
   }

 

   @Override
   public void onPause()
   {
      super.onPause();
      // Always removes the listener, although onResume adds it only when protection is enabled.
      AppPrivacyManager.getInstance(getActivity())
            .removeListener(this);
   }

   @Override
   public void onItemsChanged(List<String> arg0)
   {}

   @Override
   public boolean onActionSelected() {
       Activity activity = getActivity();  
      if (activity != null)
      {
         // Single-top reuses a privacy screen already at the top instead of stacking another. The
         // method returns true even when detached.
         Intent showPrivacy = new Intent("mcafee.intent.action.main.privacy");
         showPrivacy.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
         activity.startActivity(showPrivacy);
      }
      return true;
   }

   @Override
   public void onItemsRemoved(List<String> arg0)
   {}

   @Override
   public void onPrivacyStateChanged(final int flags)
   {
	  final Activity activity = getActivity();
	  
	  // A detached fragment ignores the callback.
	  if (activity == null) {
	  	return;
	  }

	  activity.runOnUiThread(new Runnable() {
		@Override
		public void run() {
			// Mask 0x16 covers bit values 2, 4 and 16, so flags 1 alone causes no refresh.
			if ((flags & 0x16) != 0) {
				refreshReport();
			}
			
		}
	});

   }

   @Override
   public void onResume()
   {
      super.onResume();
      refreshReport();
      // Registers for changes only when protection is enabled.
      if(AppPrivacyManager.isEnabled(getActivity())){
    	  AppPrivacyManager.getInstance(getActivity()).addListener(this);
      }
   }
}
