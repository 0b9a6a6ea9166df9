/*
 * Drives a main-screen status tile that sums up web and Wi-Fi protection. refreshView reads
 * several sources: the web settings store, the shared Wi-Fi store, feature visibility, browser
 * restriction, runtime permissions and the Wi-Fi risk manager's current level. From these it sets
 * an HTML summary and a risk level. onAttach obtains the risk manager and onInitializeAttributes
 * obtains both stores; onFeatureResume then registers this fragment as a listener on all three,
 * and onStop removes it. Storage, connection and risk callbacks post refreshView through UiThread
 * rather than calling it directly, and clicks send a report tagged with the tile's current colour.
 */
package com.zenrivio.android.mmssuite;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;

import com.zenrivio.android.browser.BrowserUtils;
import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.wifi.credential.BasicCredentials;
import com.zenrivio.android.wifi.credential.Credentials;
import com.zenrivio.android.wifi.result.WifiRisk;
import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.license.FeatureChecker2;
import com.zenrivio.fragment.toolkit.StatusFeatureFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.wifi.WiFiRiskManager;
import com.zenrivio.wifi.storage.WiFiSettingsStorage;
import com.zenrivio.wifi.storage.WiFiStorageAgent;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.ixsarix.utils.QuaveVexIntents;

public class SAMainEntryFragment extends StatusFeatureFragment implements EditableStorage.ChangeListener, WiFiRiskManager.WiFiRiskListener {

    /**
     * Set in onAttach; each refresh reads its current Wi-Fi risk level, and this fragment is
     * registered on it between onFeatureResume and onStop.
     */
    private WiFiRiskManager wifiManager;
    
    private SaSettings settingsStorage = null;
    private WiFiSettingsStorage wifiStorage = null;
    /**
     * Leading text of the summary, loaded in onInitializeAttributes; refreshView appends a
     * coloured on/off word to it unless a Wi-Fi risk replaces the whole summary.
     */
    private String summaryText;
    
    /**
     * Does nothing when detached or when the feature is disabled, so the previous summary and risk
     * level stay on screen.
     */
    private void refreshView() {
    	Log2.debug("SAMainEntryFragment", "refreshFragment");
    	Activity activity = getActivity();
        if (activity != null && isFeatureEnabled()) {

        	// Starts from the safe state with the "on" word and only moves towards Reminding or
        	// Risk below.
        	RiskLevel level = RiskLevel.Safe;
    		int riskColor = ResourceIds.ColorRes.text_safe;
    		int riskRes = ResourceIds.StringRes.state_on;
    		FeatureChecker2 checker = new ComponentRegistrar(activity);
    		// A feature counts as switched off only if the checker reports it visible and its
    		// stored flag is false; the default of false means a never-written flag also counts as
    		// off, while a hidden feature never counts.
    		boolean conditionSA = checker.isVisible(activity.getString(ResourceIds.StringRes.feature_sa)) ? !settingsStorage.getBoolean("protection", false) : false;
    		boolean conditionWiFi = checker.isVisible(activity.getString(ResourceIds.StringRes.feature_wifi_protection)) ? !wifiStorage.getBoolean("WiFiprotection", false) : false;
            // A switched-off Wi-Fi flag is ignored when the Wi-Fi protection component is disabled
            // in the component config.
            if (conditionWiFi && !MSSComponentConfig.EWiFiProtection.isEnabled(activity.getApplicationContext())) {
                conditionWiFi = false;
            }
            WifiRisk.RiskLevel wifiSecurityLevel = wifiManager.getRiskLevel();
    		
            // The colour int is masked to its low 24 bits so %06X prints RRGGBB without alpha,
            // e.g. 0xFF4CAF50 becomes 4CAF50.
            String wifiOrSA = String.format("<font>%s</font><font color=\"#%06X\">%s</font>", summaryText, 
        			ContextCompat.getColor(getContext(), riskColor) & 0xFFFFFF, getContext().getString(riskRes));
            // Any one of these turns the tile to Reminding with the "off" word: a visible feature
            // switched off, a restricted browser, or a missing required runtime permission.
            if (conditionWiFi || conditionSA || BrowserUtils.isBrowserRestricted(getContext()) ||
                    !PermissionUtil.hasAllRuntimePermissions(activity, SAComponent.getRequiredPermissions())) {
            	level = RiskLevel.Reminding;
            	riskColor = ResourceIds.ColorRes.text_reminder;
        		riskRes = ResourceIds.StringRes.state_off;
    			wifiOrSA = String.format("<font>%s</font><font color=\"#%06X\">%s</font>"
        				, summaryText, 
        				ContextCompat.getColor(getContext(), riskColor) & 0xFFFFFF, getContext().getString(riskRes));
            }

	        // The scan result only matters when Wi-Fi protection is not counted as off: Medium
	        // replaces the whole summary with the open-Wi-Fi message as Reminding, High with the
	        // attack message as Risk, and other levels keep the earlier choice.
	        if (!conditionWiFi) {
	            if(WifiRisk.RiskLevel.Medium == wifiSecurityLevel) {
	                level = RiskLevel.Reminding;
	    			riskColor = ResourceIds.ColorRes.text_reminder;
	    			wifiOrSA = String.format("<font color=\"#%06X\">%s</font>"
	    				, ContextCompat.getColor(getContext(), riskColor) & 0xFFFFFF, getContext().getString(ResourceIds.StringRes.sa_openwifi_found));
	    		} else if (WifiRisk.RiskLevel.High == wifiSecurityLevel) {
	    		     level = RiskLevel.Risk;
	    			 riskColor = ResourceIds.ColorRes.text_risk;
	    			wifiOrSA = String.format("<font color=\"#%06X\">%s</font>"
	        				, ContextCompat.getColor(getContext(), riskColor) & 0xFFFFFF, getContext().getString(ResourceIds.StringRes.sa_wifi_attack));
	    		}
	        }
	        
	        // Html.fromHtml turns the font tags into coloured styled text for the summary.
	        setSummary(Html.fromHtml(wifiOrSA));
    		setRiskLevel(level);
        }
    }
    
    /**
     * Sends the menu event only while attached and when the report manager is available; the
     * "&cd11" field gets Green, Red or Orange for Safe, Risk or Reminding and is left out for any
     * other level.
     */
    private void reportMenuClick() {
    	Context context = null;
		Activity activity = getActivity();
		if (activity != null) {
			context = activity.getApplicationContext();
		}
		if (context != null) {
			ReportManager2 mgr = new ReportManagerDelegate(context);
			if (mgr.isAvailable2()) {
				Report report = ReportBuilder.create("event");
				report.putField("event", "application_menu_web");
				report.putField("category", "Application");
				report.putField("action", "Menu - Web Security");
				report.putField("feature", "General");
				report.putField("screen", "Application - Main Screen");
				report.putField("interactive", String.valueOf(true));
				report.putField("userInitiated", String.valueOf(true));
				RiskLevel level = getRiskLevel();
				if (level == RiskLevel.Safe) {
					report.putField("&cd11", "Green");
				} else if (level == RiskLevel.Risk) {
					report.putField("&cd11", "Red");
				} else if (level == RiskLevel.Reminding) {
					report.putField("&cd11", "Orange");
				}
				mgr.report2(report);
			}
		}
    }

	@Override
	public void onStop() {
		// Undoes the three registrations made in onFeatureResume.
		wifiManager.removeListener(this);
		wifiStorage.removeListener(this);
		settingsStorage.removeListener(this);
		super.onStop();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// onStop and onFeatureResume dereference wifiManager, so this must have run before them.
		wifiManager = WiFiRiskManager.getInstance(activity);
	}
    
    @Override
    			public void onStorageChanged(EditableStorage storage, String key) {
    				// Only the web protection, Wi-Fi protection and accessibility keys trigger a
    				// refresh; other keys from either store are ignored.
    				if (key.equals("protection") ||
                            key.equals("WiFiprotection") ||
                            key.equals("accesibility_enabled")) {
    					UiThread.post(new Runnable() {
    						@Override
    						public void run() {
    							refreshView();
    						}
    	        		});
    				}
    			}

	@Override
	public void onConnect(BasicCredentials credentials) {
		Log2.debug("SAMainEntryFragment", "onConnect");
		UiThread.post(new Runnable() {
			@Override
			public void run() {
				refreshView();
			}
		});
	}

    @Override
    public void onRiskChanged(Credentials credentials, WifiRisk risk, Object data)
    {
        Log2.debug("SAMainEntryFragment", "onRiskFound");
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                refreshView();
            }
        });
    }

	@Override
	public void onConnectionLost() {
		Log2.debug("SAMainEntryFragment", "onDisconnect");
		UiThread.post(new Runnable() {
			@Override
			public void run() {
				refreshView();
			}
		});
	}

	@Override
    public void onFeatureResume() {
        super.onFeatureResume();
        
        // Listeners are re-added on each resume; the immediate refresh picks up changes made while
        // they were removed.
        settingsStorage.addListener(this);
        wifiStorage.addListener(this);
        wifiManager.addListener(this);
        refreshView();
    }

	@Override
	protected void onHiddenStateChanged(boolean hidden) {
		super.onHiddenStateChanged(hidden);
		refreshView();
	}
    
    @Override
    public void onClick(View v) {
    	super.onClick(v);
		reportMenuClick();
	}
	
	@Override
    public boolean onPrimaryAction() {
		// With the feature enabled the base action runs; otherwise a registered user goes straight
		// to the feature action, and an unregistered one is sent to phone activation with extras
		// naming the action to run afterwards.
		if (isFeatureEnabled()) {
			super.onPrimaryAction();
		} else {
			if (PreferenceUtils.getBoolean(getActivity(), "user_registered")) {
				startAction(action);
			}
			else {
				Bundle extras = new Bundle();
				extras.putString("action_after_activation", "mcafee.intent.action.main.sa");
				this.extras = extras;
				startAction(QuaveVexIntents.ACTIVATE_PHONE.toString());
			}
		}
		
		// Always reports the action as handled.
		return true;
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);

        featureName = context.getString(ResourceIds.StringRes.feature_sa_mainpage);
        iconId = ResourceIds.DrawableRes.ic_web_watermark;
        title = context.getString(ResourceIds.StringRes.mms_sa_main_title);
        summaryText = context.getString(ResourceIds.StringRes.mms_entry_summary);
        fragmentClassName = SAMMSMainFragment.class.getName();
        targetTag = "sa";
        // settingsStorage and wifiStorage are only assigned here, and refreshView, onFeatureResume
        // and onStop all dereference them.
        settingsStorage = SAStorageAgent.getInstance(context);
        wifiStorage = WiFiStorageAgent.getSharedStorage(context);
    }

    @Override
    public void onUserVisibleChanged(boolean visible) {
        super.onUserVisibleChanged(visible);

        refreshView();
    }
}
