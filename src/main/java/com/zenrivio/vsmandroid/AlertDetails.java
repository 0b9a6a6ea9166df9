/*
 * Shows the details of a single detected threat (an app, file, SMS or MMS) and lets the user
 * remove, disable, quarantine, keep or trust it. The threat, its reputation and a callback arrive
 * as RuntimeRepository handles in the launching intent, are resolved in onCreate and released in
 * onDestroy unless the activity is only being recreated for a configuration change. While resumed,
 * the activity is registered with the "sdk:ThreatMgr" manager, so its threat events can refresh
 * the views or close the screen. updateViews is the single entry point that rebuilds every button,
 * info block, title and risk indicator from the current threat. Static dispatch helpers let other
 * screens route a threat through AlertManager.
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.utils.RuntimeRepository;
import com.zenrivio.app.AppDialog;
import com.zenrivio.app.ToastFactory;
import com.zenrivio.cloudscan.mc20.ReputationResult;
import com.zenrivio.cloudscan.mc20.RatingURL;
import com.zenrivio.cloudscan.mc20.ReputationDesc;
import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.quarantine.AppUtils;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.utils.LogRecorder;
import com.zenrivio.vsm.VsmGlobalObserver;
import com.zenrivio.vsm.config.ConfigPaths;
import com.zenrivio.vsm.config.Customization;
import com.zenrivio.vsm.core.util.PackageLabelHelper;
import com.zenrivio.vsm.messages.MessageThreatUtils;
import com.zenrivio.vsm.messages.ThreatTypeHelper;
import com.zenrivio.vsm.sdk.ThreatStore;
import com.zenrivio.vsm.sdk.ThreatStoreImpl;
import com.zenrivio.vsm.sdk.VirusScanManager;
import com.zenrivio.vsm.sdk.VsmThreatMgr;
import com.zenrivio.vsm.storage.PrefStorage;
import com.zenrivio.vsmandroid.activity.ResultTrackingActivity;
import com.zenrivio.vsmandroid.alert.AlertManager;
import com.zenrivio.vsmandroid.alert.ThreatAlert;
import com.zenrivio.vsmandroid.alert.ThreatAlertLauncher;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Display the detail information for a given threat
 */
public class AlertDetails extends ResultTrackingActivity implements VsmThreatMgr.ThreatEventCallback  {

	/**
	 * Tag passed to every Log2 call in this class, including the isLoggable checks that guard the
	 * lifecycle debug messages.
	 */
	private final static String TAG = "AlertDetails";
	/**
	 * Threat being shown. It is set from the intent, restored from SavedState after recreation, or
	 * replaced by reloadThreat; most view updates return early when it is null.
	 */
	private Threat threat = null;
	/**
	 * Reputation data from the intent or from a reloaded alert. It may stay null, in which case
	 * showAppIssues takes its generic branch and no URL rows are ever appended.
	 */
	private ReputationResult reputation = null;
    /**
     * True while the URL rows are expanded. toggleUrlList flips it, and updateUrlList reads it to
     * rebuild the rows after a refresh.
     */
    private boolean urlListExpanded = false;
    /**
     * Child count of url_desc_layout taken just before URL rows were appended; removeUrlViews
     * removes every child from this index on.
     */
    private int addedUrlCount = 0;
    /**
     * Application context captured in onCreate and used by nearly every helper; it stays null if
     * onCreate has not run yet.
     */
    private Context appContext = null;
    /**
     * Callback resolved from the intent or handed over by reloadThreat; onDestroy gives it the
     * final threat when the activity is really closing.
     */
    private ThreatAlert.ThreatCallback listener;
    /**
     * Controls whether updateFaqButton shows the FAQ button.
     */
    private boolean showFaq = false;
	
    /**
     * Resolves the intent objects before calling canProceed, so the threat is available even when
     * that check stops creation early. A null threat closes the screen before any layout is
     * inflated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	if (Log2.isLoggable(TAG, Log.DEBUG)) {
    		Log2.debug(TAG, "CREATE: " + this);
    	}

        appContext = getApplicationContext();
        loadThreadFromIntent();
        if (!canProceed(savedInstanceState)) {
            Log2.info(TAG, "Return from canCreate.");
            return;
        }

        if(threat == null) {
            finish();
            return;
        }

        // The layout must be set before onResume calls updateViews, because every update method
        // looks views up by id.
        setContentView(R.layout.threat_detatils);
        if(Customization.getInstance(appContext).isFeatureEnabled(
                Customization.CustomizedFeature.FEATURE_SHOW_SUB_TITLE)){
        	setTitle(getTitle() + " :: " + getString(R.string.vsm_str_alert_details));
        }
       

        // Reports the screen view only after the layout is in place, so an early return above
        // sends no analytics event.
        if (appContext != null) reportScreenView(appContext);
    }

    /**
     * Registers for threat events on each resume and then validates the threat again, because it
     * may have changed while the screen was in the background.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	
        VsmThreatMgr threatMgr = (VsmThreatMgr)VirusScanManager.getInstance(appContext).getManager("sdk:ThreatMgr");
        // Paired with removeEventCallback in onStop. Registration happens before the null check,
        // so a screen that finishes here is still unregistered in onStop.
        threatMgr.addEventCallback(this);
        
        if (threat == null) {
        	finish();
        	return;
        }

        // A true result from removeThreat is treated the same as a disabled app: the screen closes
        // instead of refreshing.
        boolean purgeNeeded = threatMgr.removeThreat(threat);
        // check if disabled threat
        boolean disabled = false;
        if (ContentType.APP.getTypeString().equals(threat.getContentType())) {
        	disabled = !AppUtils.isThreatAppEnabled(this, threat);
        }

        if(purgeNeeded || disabled){
            Log2.debug(TAG, "threat not exist, now finish");
            finish();
        }
        else{
            updateViews();
        }
    }

    /**
     * Unregisters the callback added in onResume, so no threat events reach the activity while it
     * is not visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        VsmThreatMgr threatMgr = (VsmThreatMgr)VirusScanManager.getInstance(appContext).getManager("sdk:ThreatMgr");
    	threatMgr.removeEventCallback(this);
    }

    /**
     * Cleanup is split on isChangingConfigurations: recreation keeps the repository entries and
     * the listener alive for the next instance.
     */
    @Override
    protected void onDestroy() {

    	if (Log2.isLoggable(TAG, Log.DEBUG)) {
    		Log2.debug(TAG, "DESTROY: " + this);
    	}
    	
    	super.onDestroy();

        boolean isChanging = isChangingConfigurations();
    	if (Log2.isLoggable(TAG, Log.DEBUG)) {
    		Log2.debug(TAG, "isConfigurationChanging: " + isChanging);
    	}

        // Only a real close releases the repository handles and reports the last shown threat to
        // the listener, so the listener is called at most once per closing activity.
        if (!isChanging) {
            // release the objects passed in with the intent
            releaseThreatFromRepository();

            Threat threatInfo = threat;
            if (listener != null) {
                listener.onThreat(threatInfo);
            }
        }
    }

    /**
     * Asks AlertManager to show the threat through a launcher tied to the given activity. The
     * false flag is the only difference from dispatchThreatActionNotify, and a null activity or
     * threat does nothing.
     */
    public static void dispatchThreatAction(Activity activity, Threat threat){
    	if ((activity != null) && (threat != null)) {
    		Context context = activity.getApplicationContext();
			AlertManager alertManager = AlertManager.getInstance(context);
			ThreatAlertLauncher alert = new ThreatAlertLauncher(activity, false);
			alertManager.showAlert(threat, alert);
    	}
    }

    /**
     * Same as dispatchThreatAction, except the launcher is created with true.
     */
    public static void dispatchThreatActionNotify(Activity acitivity, Threat threat) {
    	if ((acitivity != null) && (threat != null)) {
    		Context context = acitivity.getApplicationContext();
			AlertManager alertManager = AlertManager.getInstance(context);
			ThreatAlertLauncher alert = new ThreatAlertLauncher(acitivity, true);
			alertManager.showAlert(threat, alert);
    	}
    }

    /**
     * Sends the threat to AlertManager with no launcher, so it needs only a Context rather than an
     * Activity; null arguments are ignored.
     */
    public static void dispatchThreatQuietly(Context context, Threat threat){
    	if ((context != null) && (threat != null)) {
			AlertManager alertManager = AlertManager.getInstance(context);
			alertManager.showAlert(threat, null);
    	}
    }
    
    /**
     * Routes the threat to AlertManager with a null launcher, just as dispatchThreatQuietly does.
     */
    public static void dispatchThreatQuietlyNotify(Context context, Threat threat) {
    	if ((context != null) && (threat != null)) {
			AlertManager alertManager = AlertManager.getInstance(context);
			alertManager.showAlert(threat, null);
    	}
    }

    /**
     * Only dialog id 0 exists. updateKeepButton opens it to confirm trusting the app; any other id
     * yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id){
        case 0:
            return createConfirmDialog(
            		getString(R.string.vsm_str_trust_application_warning,
            				threat.getObjectName()),
            		new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    VsmThreatMgr threatMgr = (VsmThreatMgr)VirusScanManager.getInstance(getApplicationContext()).getManager("sdk:ThreatMgr");
                    if(threat != null){
                        final String strThreatName = threat.getObjectName();
                        // Performs the Trust action with this activity and a callback. The threat
                        // name is captured beforehand so the failure toast can still use it from
                        // the callback.
                        threatMgr.performThreatAction(ActionType.Trust.getTypeString(), threat, AlertDetails.this,
                                new ThreatActionCallback(getApplicationContext(), threat){
                                @Override
                                public void onActionResult(String action, boolean result){
                                    super.onActionResult(action, result);
                                    // The result can arrive off the main thread, so finishing the
                                    // activity and showing the toast are posted to the UI thread.
                                    runOnUiThread(new Runnable(){
                                        @Override
                                        public void run() {
                                            if(result){
                                                // A successful trust returns RESULT_CANCELED to the
                                                // caller and closes the details screen.
                                                setResult(RESULT_CANCELED);
                                                finish();
                                            }
                                            else{
                                            	String strMsg = getResources().getString(R.string.vsm_str_keep_infected_fail, strThreatName);
                                                ToastFactory.createWithText(AlertDetails.this,strMsg, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                        });
                    }
                }
            });
        }
        return null;
    }

    @Override
    protected ActivityState rebuildOptionMenu() {
        Log2.debug(TAG, "createSavedInstance ");
        SavedState state = new SavedState();
        state.threat = threat;
        return state;
    }

    @Override
    protected ActivityState ensureRebuildTask() {
        Log2.debug(TAG, "loadConfigurationChangegState ");
        SavedState state = (SavedState)super.ensureRebuildTask();
        if (state != null) {
            threat = state.threat;
        }
        return state;
    }

    @Override
    public void onThreatAdded(Threat info) {
    	// Ignores the event unless the intent flag read by initDecorDelegate is false, a threat is
    	// shown and the event is for that same threat.
    	if (!initDecorDelegate() || threat == null || !threat.equals(info)) return;

    	VsmThreatMgr threatMgr = (VsmThreatMgr)VirusScanManager.getInstance(appContext).getManager("sdk:ThreatMgr");
        if (!threatMgr.hasThreat(threat.getId())) return;

    	// The screen closes only when the manager still has the threat id and removeThreat returns
    	// false.
    	boolean reset = threatMgr.removeThreat(threat);
    	if (!reset) {
    		finish();
    	}
    }

    @Override
    public void onThreatReplaced(Threat oldThreat, Threat newThreat) {
    }

    @Override
    public void onThreatRemoved(Threat info) {
        reloadThreat(info);
        finishIfThreatGone(info);
    }

    // reload the shown threat from the manager and refresh the views, or close if it is gone
    private void reloadThreat(Threat info) {
        // info must not be null here, since equals is called on it; events for other threats are
        // ignored.
        if (!info.equals(threat)) return;

        VsmThreatMgr threatMgr = (VsmThreatMgr)VirusScanManager.getInstance(appContext).getManager("sdk:ThreatMgr");
        // When removeThreat returns false, the manager's current copy, looked up by id, is shown
        // again through AlertManager instead of closing the screen.
        if (threatMgr != null && !threatMgr.removeThreat(threat)) {
            Threat latest = threatMgr.getThreat(threat.getId());
            AlertManager.getInstance(this).showAlert(latest, new ThreatAlert.AlertListener() {
                @Override
                public void onAlert(final ThreatAlert alert, final ThreatAlert.ThreatCallback callback) {
                    // The listener may be called on any thread, so state changes and view updates
                    // are posted to the UI thread.
                    UiThread.post(new Runnable() {
                        @Override
                        public void run() {
                            if (alert == null) return;

                            // The new threat, reputation and callback replace the old ones. The
                            // old repository handles are then released, because the intent still
                            // carries the handles of the original objects.
                            if (threat != null) {
                                threat = alert.getThreat();
                                reputation = alert.getReputation();
                                listener = callback;
                                releaseThreatFromRepository();
                                updateViews();
                            } else if (callback != null) {
                                callback.onThreat(alert.getThreat());
                            }
                        }
                    });
                }
            });
        } else {
            // Posted to the UI thread, because the event callback may run elsewhere.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    /**
     * Closes the screen only for the shown threat and only when the intent flag is false. It then
     * also requires that the manager no longer holds the id or that removeThreat returns true.
     */
    private void finishIfThreatGone(Threat info) {
        VsmThreatMgr threatMgr = (VsmThreatMgr)VirusScanManager.getInstance(appContext).getManager("sdk:ThreatMgr");
        if (info != null && info.equals(threat) && !initDecorDelegate()
                && (!threatMgr.hasThreat(threat.getId()) || threatMgr.removeThreat(threat))) {
            finish();
        }
    }

    /**
     * Sends one screen-view report with fixed screen name and category values; the two null
     * arguments and the true flag go to ReportBuilder unchanged.
     */
    private void reportScreenView(Context context) {
    	ReportBuilder.reportScreen(
        		context, 
        		"Security Scan - Threat Details", 
        		"Security", 
        		null, true, null);
    	Log2.debug("REPORT", "VSM reportScreenThreatDetails");
    }

    /**
     * Builds and sends a "keep PUP" event. It returns without reporting when the delegate reports
     * that no report manager is available, or when the threat is null.
     */
    private void reportKeepPup(Context context, Threat threat) {
		ReportManager2 reportManager = new ReportManagerDelegate(context);
        if (reportManager.isAvailable2() == false) return;
        if (threat == null) return;
        
    	Report report = ReportBuilder.create("event");
    	report.putField("event","security_scan_keep_pup");
    	report.putField("category", "Security Scan");
    	report.putField("action", "Keep PUP");
    	report.putField("feature", "Security");
    	report.putField("interactive", "true");
    	report.putField("userInitiated", "true");

		// Only app threats get the &cd13, &cd14 and &cd15 fields, filled with the label, version
		// and package name looked up from the threat's object id.
		final String TYPE_APP = ContentType.APP.getTypeString();
		if (threat.getContentType().equals(TYPE_APP)) {
			String pkgName = threat.getObjectId();
			String appLabel = PackageLabelHelper.getAppLabel(context, pkgName);
			String appVer = PackageLabelHelper.getAppVersion(context, pkgName);
				
			report.putField("&cd13", appLabel);
			report.putField("&cd14", appVer);
			report.putField("&cd15", pkgName);
		}
		
    	report.putField("&cd26", threat.getInfectionName());
    	report.putField("&cd27", threat.getType().toString());
    	reportManager.report2(report);

    	Log2.debug("REPORT", "reportEventKeepPUP");
    }

    /**
     * Sends a "remove one" event that shares its field layout with reportKeepPup, plus a desired
     * flag and a label that depends on content type.
     */
    private void reportRemoveOne(Context context, Threat threat) {
		ReportManager2 reportManager = new ReportManagerDelegate(context);
        if (reportManager.isAvailable2() == false) return;
        if (threat == null) return;

    	Report report = ReportBuilder.create("event");
    	report.putField("event","security_scan_remove_one");
    	report.putField("category", "Security Scan");
    	report.putField("action", "Remove One");
    	report.putField("feature", "Security");
    	report.putField("interactive", "true");
    	report.putField("userInitiated", "true");
    	report.putField("desired", "true");

		final String TYPE_APP = ContentType.APP.getTypeString();
		final String TYPE_FILE = ContentType.FILE.getTypeString();
		final String TYPE_MSG = ContentType.SMS.getTypeString();
		final String TYPE_MMS = ContentType.MMS.getTypeString();
					
		// The label stays null for any content type other than app, file, SMS or MMS, and then no
		// label field is written.
		String label = null; 
		if (threat.getContentType().equals(TYPE_APP)) {
			label = "Application";
			String pkgName = threat.getObjectId();
			String appLabel = PackageLabelHelper.getAppLabel(context, pkgName);
			String appVer = PackageLabelHelper.getAppVersion(context, pkgName);
			
			report.putField("&cd13", appLabel);
			report.putField("&cd14", appVer);
			report.putField("&cd15", pkgName);
			
		} else if (threat.getContentType().equals(TYPE_FILE)) {
			label = "File";
		} else if (threat.getContentType().equals(TYPE_MSG) || 
				threat.getContentType().equals(TYPE_MMS)) {
			label = "Message";
		}
		
    	report.putField("&cd26", threat.getInfectionName());
    	report.putField("&cd27", threat.getType().toString());
    	if (label != null) report.putField("label", label);
		reportManager.report2(report);
				
    	Log2.debug("REPORT", "reportEventRemoveOne");
    }

    /**
     * Sends a "disable one" event for app threats only; file, SMS and MMS threats return before
     * anything is sent.
     */
    private void reportDisableOne(Context context, Threat threat) {
		ReportManager2 reportManager = new ReportManagerDelegate(context);
        if (reportManager.isAvailable2() == false) return;
        if (threat == null) return;

    	Report report = ReportBuilder.create("event");
    	report.putField("event","secrutiy_scan_disable_one");
    	report.putField("category", "Security Scan");
    	report.putField("action", "Disable One");
    	report.putField("feature", "Security");
    	report.putField("interactive", "true");
    	report.putField("userInitiated", "true");
    	report.putField("desired", "true");

		final String TYPE_APP = ContentType.APP.getTypeString();
		final String TYPE_FILE = ContentType.FILE.getTypeString();
		final String TYPE_MSG = ContentType.SMS.getTypeString();
		final String TYPE_MMS = ContentType.MMS.getTypeString();
					
		String label = null; 
		if (threat.getContentType().equals(TYPE_APP)) {
			label = "System preinstall App";
			String pkgName = threat.getObjectId();
			String appLabel = PackageLabelHelper.getAppLabel(context, pkgName);
			String appVer = PackageLabelHelper.getAppVersion(context, pkgName);
			
			report.putField("&cd13", appLabel);
			report.putField("&cd14", appVer);
			report.putField("&cd15", pkgName);
			
		} else if (threat.getContentType().equals(TYPE_FILE) || 
				(threat.getContentType().equals(TYPE_MSG)) ||
				(threat.getContentType().equals(TYPE_MMS))) {
			return; // not interested in now
		}
		
    	report.putField("&cd26", threat.getInfectionName());
    	report.putField("&cd27", threat.getType().toString());
    	if (label != null) {
    		report.putField("label", label);
    	}
		reportManager.report2(report);
				
    	Log2.debug("REPORT", "reportEventDisableOne");
    }

    /**
     * Drops the stored record for this threat from ThreatStoreImpl; the ignore button uses this
     * for the undo path.
     */
    private void onRestoreTrustedFile(Context context, Threat trust) {
        ThreatStoreImpl.getInstance(context).remove(new ThreatStore.ThreatRecord(trust));
    }

    /**
     * Performs the Trust action with no activity and no callback, so the button handler gets no
     * result notification.
     */
    private void onMarkTrustedFile(Context context, Threat trust) {
        ((VsmThreatMgr) VirusScanManager.getInstance(context).getManager("sdk:ThreatMgr"))
                .performThreatAction(ActionType.Trust.getTypeString(), trust, null, null);
    }

    /**
     * Reads the boolean extra "is_show_ignore_file", which defaults to false when absent. It
     * switches the ignore button between mark and undo and gates the threat-event handlers.
     */
    private boolean initDecorDelegate() {
        return getIntent().getBooleanExtra(
                "is_show_ignore_file",false);
    }

    /**
     * Builds a cancelable dialog titled with the app name. Yes runs the supplied listener and No
     * only dismisses, so the caller must act inside its listener.
     */
    private Dialog createConfirmDialog(String prompt,final DialogInterface.OnClickListener listener){
        AppDialog.Builder builder = new AppDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(prompt);

        builder.setPositiveButton(R.string.vsm_str_yes, 0, listener);

        builder.setNegativeButton(R.string.vsm_str_no, 1,
        		new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Each intent extra is a RuntimeRepository.Stub handle rather than the object itself; get2
     * resolves it. A missing extra leaves the matching field unchanged.
     */
    private void loadThreadFromIntent() {
        Parcelable st;
        st = getIntent().getParcelableExtra("alert_threat");
        Parcelable st2 = getIntent().getParcelableExtra("alert_threat_reputation");
        Parcelable st3 = getIntent().getParcelableExtra("alert_threat_listener");

        if(st != null){
            threat = (Threat) RuntimeRepository.getInstance().get2((RuntimeRepository.Stub) st);
        } 
        if(st2 != null){
            reputation = (ReputationResult) RuntimeRepository.getInstance().get2((RuntimeRepository.Stub)st2);
        }
        if (st3 != null) {
        	listener = (ThreatAlert.ThreatCallback)RuntimeRepository.getInstance().get2((RuntimeRepository.Stub)st3);
        }
    }
    
    /**
     * Releases the same three handles that loadThreadFromIntent resolved. It is called once the
     * objects are no longer needed from the repository: in onDestroy, or after reloadThreat has
     * replaced them.
     */
    private void releaseThreatFromRepository() {
    	Parcelable st;
    	st = getIntent().getParcelableExtra("alert_threat");
    	Parcelable st2 = getIntent().getParcelableExtra("alert_threat_reputation");
    	Parcelable st3 = getIntent().getParcelableExtra("alert_threat_listener");
    	if (st != null) {
    		RuntimeRepository.getInstance().remove2((RuntimeRepository.Stub)st);
    	}
    	if (st2 != null) {
    		RuntimeRepository.getInstance().remove2((RuntimeRepository.Stub)st2);
    	}
    	if (st3 != null) {
    		RuntimeRepository.getInstance().remove2((RuntimeRepository.Stub)st3);
    	}
    }

    /**
     * Rebuilds the whole screen from the current threat; onResume and reloadThreat both call it,
     * so every update method must tolerate running more than once.
     */
    private void updateViews(){
        if(threat == null) return;

        // messages on KitKat and later have to be removed manually
        boolean showMsgLink = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                && (ContentType.SMS.getTypeString().equals(threat.getContentType())
                || ContentType.MMS.getTypeString().equals(threat.getContentType()));
        // Read-only threats hide the action group in updateRemoveButton and show the ignore layout
        // in updateIgnoreButton.
        boolean readOnly = !ThreatTypeHelper.isModifiable(appContext, threat);

        // The update order matters for the remove button: updateRemoveButton must run before a
        // later step could change the same views, and the title runs after the info blocks.
        updateIgnoreButton(readOnly);
        updateRemoveButton(showMsgLink, readOnly);
        updateKeepButton();
        updateQuarantineButton();
        updateFaqButton();
        updateInfoLayout();
        updateTitle();
        updateReminder();
    }

    /**
     * Leaves the reminder untouched when the manager is missing or removeThreat returns true.
     * Otherwise it picks the reminder text by content type and fills the issues block.
     */
    private void updateReminder() {
		VsmThreatMgr threatMgr = (VsmThreatMgr)VirusScanManager
				.getInstance(getApplicationContext())
				.getManager("sdk:ThreatMgr");
		// The same early exit is used by updateInfoLayout, so both blocks are either filled
		// together or skipped together.
		if (threatMgr == null || threatMgr.removeThreat(threat))
			return;
		
		TextView remind = (TextView) findViewById(R.id.remind);
		if (threat.getContentType().equals(ContentType.APP.getTypeString())) {
			if (AppUtils.isPreinstalledAppThreat(appContext, threat)) {
				remind.setText(R.string.threat_details_reminder_sys_app);
			} else {
                remind.setText(R.string.threat_details_reminder_app);
            }
			showAppIssues();
		} else if (threat.getContentType().equals(ContentType.FILE.getTypeString())) {
			if (ThreatTypeHelper.isModifiable(appContext, threat)) {
				remind.setText(R.string.threat_details_reminder_file);
            } else {
                remind.setText(R.string.threat_details_reminder_non_removable_file);
            }

			showFileIssues();
		} else if (threat.getContentType().equals(ContentType.MMS.getTypeString()) || threat.getContentType().equals(ContentType.SMS.getTypeString())) {
			remind.setText(R.string.threat_details_reminder_message);
			
			showMessageIssues();
		}
	}

	/**
	 * The parameter receives readOnly from updateViews, so the ignore layout is revealed only for
	 * threats that cannot be modified.
	 */
	private void updateIgnoreButton(boolean showClickStatus) {
    	if(showClickStatus){
            findViewById(R.id.ignore_layout).setVisibility(View.VISIBLE);
        }
        Button btn_ignore = (Button)findViewById(R.id.btn_ignore);
        // When the flag is true, the button becomes an undo that takes the file back out of the
        // trusted items.
        boolean isUnmark = initDecorDelegate();
        if(isUnmark){
            btn_ignore.setText(R.string.vsm_str_guide_restore_trust_item_undo);
        }
        btn_ignore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Threat threatInfo = threat;
                if (threatInfo == null) return;
                
                // Only file threats react to the click; for apps and messages the button does
                // nothing.
                if( threatInfo == null ||
                		!threatInfo.getContentType().equals(ContentType.FILE.getTypeString()) ) return;
                
                // mark or unmark file as trusted
                if(threatInfo != null ){
                    // The undo path removes the stored record and adds the id back to the
                    // observer's waiting list. The mark path trusts the file and removes the id
                    // from that list.
                    if (initDecorDelegate()) {
                        if (appContext != null) onRestoreTrustedFile(appContext, threatInfo);
                        HandleReadOnlyThreatUtils.showFileGuide(appContext, threatInfo,
                        		HandleReadOnlyThreatUtils.GuideDialogContentSet.FILE_RESTORE_FROM_TRUSTED_ITEMS);
                        unmarkTrusted();
                    } else {
                        if (appContext != null) onMarkTrustedFile(appContext, threatInfo);
                        HandleReadOnlyThreatUtils.showFileGuide(appContext, threatInfo,
                        		HandleReadOnlyThreatUtils.GuideDialogContentSet.FILE_TRUSTED);
                        markTrusted();
                    }
                }
            }
        });
    }
    
    /**
     * The removable argument is true only for SMS or MMS threats on KitKat and later; those must
     * be removed by hand, so the button opens a guide instead.
     */
    private void updateRemoveButton(boolean removable, boolean readOnly) {
    	final boolean preinstalled = AppUtils.isPreinstalledAppThreat(appContext, threat);
        final boolean disabled = !AppUtils.isThreatAppEnabled(appContext, threat);
        Button btnRemove = (Button) findViewById(R.id.btn_remove);
        
        // Branches are checked in order. For example, a read-only preinstalled app hides the whole
        // action group and never reaches the preinstalled branch.
        if (removable) {
            btnRemove.setText(R.string.threat_details_manually_remove);
        } else if(readOnly) {
        	View groupLayout = findViewById(R.id.actions_group_layout);
        	if (null != groupLayout) {
        		groupLayout.setVisibility(View.GONE);
        	}
        } else if (preinstalled) {
        	// When quarantine is possible, the quarantine button replaces this one, so the remove
        	// button is hidden but still labelled Disable.
        	if (canQuarantine()) btnRemove.setVisibility(View.GONE);
        	btnRemove.setText(R.string.vsm_str_button_disable);
        } else {
        	btnRemove.setText(R.string.vsm_str_button_remove);
        }

        // A preinstalled app that is already disabled gets a disabled button with no click
        // listener.
        if (preinstalled && disabled) {
        	btnRemove.setEnabled(false);
        } else {
            btnRemove.setEnabled(true);
            btnRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Threat retInfo = threat;
                    if (retInfo == null) {
                        return;
                    }

                    // Preinstalled apps are not deleted here: the click reports a disable and
                    // opens the system settings page for the package.
                    if (preinstalled) {
                    	// report
                		if (retInfo != null) reportDisableOne(getApplicationContext(), retInfo);
                    	// disable AS-IS
                    	AppUtils.openAppSettings(appContext, retInfo.getObjectId());
                    } else {
						VsmThreatMgr threatMgr = (VsmThreatMgr) VirusScanManager.getInstance(getApplicationContext()).getManager(
								"sdk:ThreatMgr");

                        if (retInfo != null) {
                            final String strThreatName = retInfo.getObjectName();
                            final String action = ActionType.Delete.getTypeString();
                            if(appContext != null){
                            	if (retInfo != null) {
                            		reportRemoveOne(appContext, retInfo);
                            	}
                                // Messages that need manual removal show the guide and stop here,
                                // so no Delete action is performed.
                                if(removable){
                                    HandleReadOnlyThreatUtils.showMessageGuide(
                                            appContext,
                                            retInfo,
                                            HandleReadOnlyThreatUtils.GuideDialogContentSet.MSG_MANUAL_REMOVE);
                                    return;
                                }
                            }
                            // The id is added back to the observer's waiting list before the
                            // Delete action is requested.
                            unmarkTrusted();
                            threatMgr.performThreatAction(action, retInfo, AlertDetails.this,
                                    new ThreatActionCallback(getApplicationContext(), retInfo) {
                                        @Override
                                        public void onActionResult(String action, boolean result) {
                                            super.onActionResult(action, result);
                                            runOnUiThread(new Runnable(){
                                                @Override
                                                public void run() {
                                                	if (result){
                                                		VsmThreatMgr threatMgr = (VsmThreatMgr)VirusScanManager.getInstance(getApplicationContext()).getManager("sdk:ThreatMgr");
                                                		if(threatMgr != null) {
                                                			// After a successful delete, the share invitation is
                                                			// offered only when no threats remain and the
                                                			// "vsm_share" trigger is set.
                                                			if(threatMgr.getCount() == 0 && ShareManager.getInstance(appContext).isTrigger(
																	"vsm_share")) {
                                                				ShareInvitation.show(appContext);
                                                			}
                                                		}
                                                			
                                                		finish();
                                                	}
                                                    else {
														String strMsg;
														strMsg = getResources()
																.getString(R.string.vsm_str_fail_to_remove_threat,
																strThreatName);
														ToastFactory
                                                            .createWithText(AlertDetails.this,strMsg, Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                    });
                        }
                    }
                }
            });
        }
    }


    /**
     * The keep button appears only for app threats typed PUP, PUP_ADWARE, PUP_SPYWARE or
     * Suspicious; in every other case it is hidden and made unclickable.
     */
    private void updateKeepButton(){
        Button btnKeep = (Button)findViewById(R.id.btn_keep);
        boolean showKeep = false;

        if (threat != null && threat.getContentType().equals(ContentType.APP.getTypeString())
            && (threat.getType() == Threat.Type.PUP || threat.getType() == Threat.Type.PUP_ADWARE
            || threat.getType() == Threat.Type.PUP_SPYWARE || threat.getType() == Threat.Type.Suspicious) ){
            showKeep = true;
            btnKeep.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // showDialog only queues the trust confirmation, so the report and markTrusted
                    // run right on the click, before the user answers the dialog.
                    showDialog(0);
                    if (appContext != null) reportKeepPup(appContext, threat);
                    markTrusted();
                }
            });
        }

        if(!showKeep){
            btnKeep.setClickable(false);
            btnKeep.setSelected(false);
            btnKeep.setVisibility(View.GONE);
        }
    }

    /**
     * The button is shown only when canQuarantine holds. Without the change-component permission
     * it is labelled Disable and sends the user to the system settings.
     */
    private void updateQuarantineButton(){
        Button btnQuarantine = (Button)findViewById(R.id.btn_quarantine);
        boolean showQuarantine = canQuarantine();
        
        // The label is decided on every refresh, even when the button ends up hidden below.
        if (!AppUtils.hasChangeComponentPermission(appContext)) {
        	btnQuarantine.setText(R.string.vsm_str_button_disable);
        }

        if(showQuarantine){
            btnQuarantine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	Threat threatInfo = threat; 
					if (threatInfo == null)
						return;

					// report
					if (threatInfo != null)
						reportDisableOne(getApplicationContext(), threatInfo);

                    // Every click reports a disable first. Without the permission the app settings
                    // page opens; with it the Quarantine action runs through the threat manager.
                    if (!AppUtils.hasChangeComponentPermission(appContext)) {
                        // disable AS-IS
                    	AppUtils.openAppSettings(appContext, threatInfo.getObjectId());
                    } else {
    					VsmThreatMgr threatMgr = (VsmThreatMgr) VirusScanManager.getInstance(getApplicationContext())
    							.getManager("sdk:ThreatMgr");
    
                        if (threatInfo != null) {
                            final String strThreatName = threatInfo.getObjectName();
                            String action = ActionType.Quarantine.getTypeString();
							threatMgr.performThreatAction(action, threatInfo, AlertDetails.this,
									new ThreatActionCallback(getApplicationContext(), threatInfo) {
										@Override
										public void onActionResult(String action, boolean result) {
											super.onActionResult(action, result);
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													// Success and failure both write an audit entry
													// through LogRecorder; only success closes the
													// screen.
													if (result) {
														// add audit
														LogRecorder.recordQuarantineSuccess(appContext, strThreatName);
														finish();
													} else {
														String strMsg;
														strMsg = getResources().getString(R.string.vsm_str_quarantine_fail,
																strThreatName);
														ToastFactory.createWithText(AlertDetails.this,
                                                            strMsg, Toast.LENGTH_SHORT).show();
														
														// add audit
														LogRecorder.recordQuarantineFailure(appContext, strThreatName);
													}
												}
											});
										}
									});
                        }
                    }
                }
            });
        }

        if(!showQuarantine){
            btnQuarantine.setClickable(false);
            btnQuarantine.setSelected(false);
            btnQuarantine.setVisibility(View.GONE);
        }
    }

	/**
	 * Returns quietly if the layout has no FAQ button. Visibility follows showFaq, and the click
	 * listener is attached either way.
	 */
	private void updateFaqButton() {

		Button btnFaq = (Button) findViewById(R.id.btn_faq);

		if (null == btnFaq)
			return;

		if (showFaq) {
			btnFaq.setVisibility(View.VISIBLE);
		} else {
			btnFaq.setVisibility(View.GONE);
		}

		btnFaq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final String cWebURLKey = "vsm_faq_page_url";

				String cWebURLVal = "http://home.vendor.example/mobile/campaign.aspx?cid=181579";
				// The page address comes from PrefStorage under "vsm_faq_page_url", falling back
				// to the built-in default when no value is stored.
				String url = PrefStorage.getString(appContext, cWebURLKey, cWebURLVal);
                WebView webView = new WebView(appContext);
                webView.loadUrl(url);
			}
		});
	}

    /**
     * Quarantine needs an app threat, quarantine enabled in ConfigPaths and a preinstalled app;
     * all three must hold.
     */
    private boolean canQuarantine(){
    	boolean preinstalled = AppUtils.isPreinstalledAppThreat(appContext, threat);
        return threat != null && threat.getContentType().equals(ContentType.APP.getTypeString())
        	&& ConfigPaths.isQuarantineEnabled(appContext)
			&& preinstalled;
    }

    /**
     * Fills the info block for the threat's content type. Threat types other than app, file, SMS
     * and MMS leave every info block as it is.
     */
    private void updateInfoLayout() {
    	VsmThreatMgr threatMgr = (VsmThreatMgr)VirusScanManager.getInstance(getApplicationContext()).getManager("sdk:ThreatMgr");
	    // check if threat removed
        if (threatMgr == null || threatMgr.removeThreat(threat)) return;
	    
    	if(threat.getContentType().equals(ContentType.APP.getTypeString())) {
    		updateAppInfo();
    	} else if (threat.getContentType().equals(ContentType.FILE.getTypeString())) {
    		updateFileInfo();
    	} else if (threat.getContentType().equals(ContentType.MMS.getTypeString()) || threat.getContentType().equals(ContentType.SMS.getTypeString())) {
    		showMessageInfo();
    	}
    }
    
    /**
     * Hides the app block, then shows the message block only if at least one of the sender line or
     * the content line could be filled.
     */
    private void showMessageInfo() {
    	View layoutApp = findViewById(R.id.app_info_layout);
    	if (layoutApp != null) layoutApp.setVisibility(View.GONE);

		View layoutFile = findViewById(R.id.message_info_layout);
		if (layoutFile == null || layoutFile == null) {
			return;
		}
		
		TextView messageInfoTitle = (TextView) findViewById(R.id.message_info_title);
		messageInfoTitle.setText(R.string.detection_info_about_message);
		
	    boolean bGetMsgInfo = false;
	    long timeMills = 0;
	    String strContent = "";
	    String strSenderNumber = "";
		TextView tvMessageSender = null;
		
        // An empty sender address falls back to the string resource used for the user's own
        // messages.
        strSenderNumber = MessageThreatUtils.getSenderAddress(appContext, threat);
        if(TextUtils.isEmpty(strSenderNumber) ){
            strSenderNumber = getString(R.string.vsm_str_guide_msg_sender_me);
        }
		
		timeMills = ThreatTypeHelper.getTimestamp(appContext, threat);
		// A positive timestamp is appended in parentheses in "d MMM yyyy HH:mm:ss" form, for
		// example " (3 Feb 2021 14:05:09)"; zero or negative values add nothing.
		if (timeMills > 0) {
			String dateTime = new SimpleDateFormat("d MMM yyyy HH:mm:ss", Locale.getDefault()).format(new Date(timeMills));
			strSenderNumber += " (" + dateTime + ")";
		}
		
		//set sender number
		tvMessageSender = (TextView)findViewById(R.id.message_sender);
		if (!TextUtils.isEmpty(strSenderNumber) && tvMessageSender != null) {
			tvMessageSender.setText(Html.fromHtml(getString(R.string.detection_info_about_message_from, strSenderNumber)));
			tvMessageSender.setVisibility(View.VISIBLE);
			bGetMsgInfo = true;
		} else {
			tvMessageSender.setVisibility(View.GONE);
		}
		
		//set message content
		strContent = threat.getObjectName();
		TextView tvMessageContent = (TextView)findViewById(R.id.message_content);
		if (!TextUtils.isEmpty(strContent) && tvMessageContent != null) {
			tvMessageContent.setText(Html.fromHtml(getString(R.string.detection_info_about_message_content, strContent)));
			tvMessageContent.setVisibility(View.VISIBLE);
			bGetMsgInfo = true;
		}
		
		if( bGetMsgInfo) {
			layoutFile.setVisibility(View.VISIBLE);
		}
    }
    
    /**
     * With a reputation rating of 3 or 4 the description comes from the reputation data. Otherwise
     * a generic description is built from the threat type, with suspicious as the fallback string.
     */
    private void showAppIssues() {
		LinearLayout issues = (LinearLayout) findViewById(R.id.threat_desc_layout);

		// The default infection type is the malware string for rating 4 and the suspicious string
		// for rating 3. A reputation category overrides it, and a Ransomware threat is then forced
		// to type 10.
		if (reputation != null && (reputation.rating == 4 || reputation.rating == 3)) {
			int infection_type = R.string.vsm_infection_type_suspicious;
			if (reputation.rating == 4)
                infection_type = R.string.vsm_infection_type_malware;
			int defaultType = infection_type;

			if (reputation.category != null) {
				infection_type = reputation.category.infectionType;
			}
			
			if (threat.getType() == Threat.Type.Ransomware) {
				infection_type = 10;
			}
			
			issues.setVisibility(View.VISIBLE);

			TextView issues_desc_prefix = (TextView) findViewById(R.id.vsm_details_issues_prefix);
			issues_desc_prefix.setText(String.format(getString(R.string.threat_details_app_desc),
					getString(ThreatTypeHelper.getInfectionTypeStringId(infection_type, defaultType))));
			issues_desc_prefix.setVisibility(View.VISIBLE);
			
			if (reputation.descriptions != null && reputation.descriptions.size() > 0) {
				// More than limit, then only show limit item
				issues.setVisibility(View.VISIBLE);

				TextView issues_desc = (TextView) findViewById(R.id.vsm_details_issues);

				String desc = new String("");
				Iterator<ReputationDesc> it = reputation.descriptions.iterator();

                String strPoint = getString(R.string.threat_details_point);
				// index counts appended entries and the loop breaks once it has reached 3 and one
				// more entry has been added, so at most four descriptions are shown: entries one
				// to three raise index to 3 and the fourth triggers the break.
				int index = 0;
				for (; it.hasNext();) {
					ReputationDesc desc2 = it.next();
                    desc += strPoint + " " + desc2.desc + "<br/>";

					if (index < 3)
						index++;
					else
						break;
				}

				issues_desc.setText(Html.fromHtml(desc));
				issues_desc.setVisibility(View.VISIBLE);
			} else {
				showIssuesDescription();
			}

			// The URL section is shown only when the reputation lists at least one URL; otherwise
			// updateUrlList hides it.
			if (reputation.urls != null
					&& reputation.urls.size() > 0) {
				updateUrlList(reputation.urls, true);
			} else {
				updateUrlList(reputation.urls, false);
			}
		} else {
			issues.setVisibility(View.VISIBLE);

			TextView issues_desc_prefix = (TextView) findViewById(R.id.vsm_details_issues_prefix);
			issues_desc_prefix.setText(String.format(getString(R.string.threat_details_app_desc),
					getString(ThreatTypeHelper.getThreatTypeStringId(threat.getType(), R.string.vsm_infection_type_suspicious))));
			issues_desc_prefix.setVisibility(View.VISIBLE);

			showIssuesDescription();
		}
	}

	/**
	 * The description string takes the infection name and a threat-type string, falling back to
	 * the suspicious string when the type has no mapping.
	 */
	private void showFileIssues() {
		LinearLayout issues = (LinearLayout) findViewById(R.id.threat_desc_layout);
		issues.setVisibility(View.VISIBLE);

		TextView issuesDescPrefix = (TextView) findViewById(R.id.vsm_details_issues_prefix);
		issuesDescPrefix.setText(String.format(getString(R.string.threat_details_file_desc),
                threat.getInfectionName(), getString(ThreatTypeHelper.getThreatTypeStringId(threat.getType(), R.string.vsm_infection_type_suspicious))));
		issuesDescPrefix.setVisibility(View.VISIBLE);

		showIssuesDescription();
	}
	
	/**
	 * Built like showFileIssues, but with the message description string.
	 */
	private void showMessageIssues() {
		LinearLayout issues = (LinearLayout) findViewById(R.id.threat_desc_layout);
		issues.setVisibility(View.VISIBLE);

		TextView issuesDescPrefix = (TextView) findViewById(R.id.vsm_details_issues_prefix);
		issuesDescPrefix.setText(String.format(getString(R.string.threat_details_message_desc),
				threat.getInfectionName(), getString(ThreatTypeHelper.getThreatTypeStringId(threat.getType(), R.string.vsm_infection_type_suspicious))));
		issuesDescPrefix.setVisibility(View.VISIBLE);
		showIssuesDescription();
	}
	
    /**
     * Sets the generic issues text; the app path calls it when the reputation has no descriptions
     * of its own.
     */
    private void showIssuesDescription() {
        TextView issues_desc = (TextView)findViewById(R.id.vsm_details_issues);
        if (issues_desc != null) {
        	issues_desc.setText(getString(R.string.vsm_str_alert_details_issues_desc));
        	issues_desc.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the threat id from VsmGlobalObserver's waiting list; a null threat or observer makes
     * it a no-op.
     */
    private void markTrusted() {
        if (threat != null) {
            VsmGlobalObserver gObserver = VsmGlobalObserver.getInstance(appContext);
            if (gObserver != null) gObserver.removeWaitingThreat(threat.getId());
        }
    }
    
    /**
     * Adds the threat id back to VsmGlobalObserver's waiting list; the undo and delete paths call
     * it.
     */
    private void unmarkTrusted() {
        if (threat != null) {
            VsmGlobalObserver gObserver = VsmGlobalObserver.getInstance(appContext);
            if (gObserver != null) gObserver.addWaitingThreat(threat.getId());
        }
    }

    /**
     * Hides the message block and fills the app block. The block becomes visible only if the
     * package name or the detection name was shown.
     */
    private void updateAppInfo() {
		View layoutMessage = findViewById(R.id.message_info_layout);
		if (layoutMessage != null) layoutMessage.setVisibility(View.GONE);
		
		View layoutApp =  findViewById(R.id.app_info_layout);
		if (layoutApp == null) return;
		
		if(threat == null) return;
		if(!ContentType.APP.getTypeString().equals(threat.getContentType())){
			layoutApp.setVisibility(View.GONE);
			return;
		}
		
		final String pkgName = threat.getObjectId();
		final boolean preinstalled = AppUtils.isPreinstalledAppThreat(appContext, threat);
		boolean visible = false;
		
		//check app type
		TextView tvAppType = (TextView)findViewById(R.id.app_type);
		if (preinstalled) {
			tvAppType.setVisibility(View.VISIBLE);
			tvAppType.setText(Html.fromHtml(getString(R.string.detection_info_about_app_non_removable_app)));
		}
		
		//set app package name
		TextView tvAppPackageName = (TextView)findViewById(R.id.pkg_name);
		if (!TextUtils.isEmpty(pkgName) && tvAppPackageName != null) {
			String appPackageNameTitle = getString(R.string.pkg_name_title, 
					pkgName);
			tvAppPackageName.setText(Html.fromHtml(appPackageNameTitle));
			tvAppPackageName.setVisibility(View.VISIBLE);
			visible = true;
		} else {
			tvAppPackageName.setVisibility(View.GONE);
		}
		
		//set app detection name
		String strDetectionName = null;
		// A non-empty variant is appended with a dot, for example infection "Foo" and variant "A"
		// give "Foo.A"; otherwise the infection name is used alone.
		if(!TextUtils.isEmpty(threat.getVariant())){
            strDetectionName = threat.getInfectionName() + "." + threat.getVariant();
		}
		else{
            strDetectionName = threat.getInfectionName();
		}
		
		TextView tvDetectionName = (TextView)findViewById(R.id.detection_name);
		if (!TextUtils.isEmpty(strDetectionName) && tvDetectionName != null) {
			tvDetectionName.setText(Html.fromHtml(getString(R.string.detection_name_title, 
					strDetectionName)));
			tvDetectionName.setVisibility(View.VISIBLE);
			visible = true;
		} else {
			tvDetectionName.setVisibility(View.GONE);
		}

		if (visible) {
			layoutApp.setVisibility(View.VISIBLE);
		}
    }
    
    /**
     * Hides the app and message blocks, then shows the file block when at least one of the type,
     * path or creation-date lines was set.
     */
    private void updateFileInfo() {
		View layoutApp = findViewById(R.id.app_info_layout);
		if (layoutApp != null) layoutApp.setVisibility(View.GONE);

		View layoutMessage = findViewById(R.id.message_info_layout);
		if (layoutMessage != null) layoutMessage.setVisibility(View.GONE);

		View layoutFile =  findViewById(R.id.file_info_layout);
		if (layoutFile == null) return;
		
		if(threat == null) return;
		
		if(!ContentType.FILE.getTypeString().equals(threat.getContentType())){
			layoutFile.setVisibility(View.GONE);
			return;
		}
		
		long timeMills = -1;
		boolean bGetFileInfo = false;

		//set file type
		final boolean isModifiableFile = ThreatTypeHelper.isModifiable(appContext, threat);
		// Only non-modifiable files get a file type line, which carries the non-removable label.
		if (!isModifiableFile) {
			TextView tvFileType = (TextView)findViewById(R.id.file_type);
			if (tvFileType != null) {
				tvFileType.setText(Html.fromHtml(getString(R.string.detection_info_about_file_type,
						getString(R.string.detection_info_about_file_non_removable_file))));
				tvFileType.setVisibility(View.VISIBLE);
				bGetFileInfo = true;
			} else {
				tvFileType.setVisibility(View.GONE);
			}
		}
		
		//set file name and path
		String strFilePath = threat.getObjectName();
		TextView tvFilePath = (TextView)findViewById(R.id.file_path);
		if (tvFilePath != null) {
			tvFilePath.setText(Html.fromHtml(getString(R.string.detection_info_about_file_pathname, 
					strFilePath)));
			tvFilePath.setVisibility(View.VISIBLE);
			bGetFileInfo = true;
		} else {
			tvFilePath.setVisibility(View.GONE);
		}
		
		//set file date
		timeMills = ThreatTypeHelper.getTimestamp(appContext, threat);
		TextView tvFileCreation = (TextView)findViewById(R.id.file_creation);
		if (timeMills > 0 && tvFileCreation != null) {
			Date date = new Date(timeMills);
			SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
			tvFileCreation.setText(Html.fromHtml(getString(R.string.detection_info_about_file_creation, 
					format.format(date))));
			tvFileCreation.setVisibility(View.VISIBLE);
			bGetFileInfo = true;
		} else {
			tvFileCreation.setVisibility(View.GONE);
		}
		
		if( bGetFileInfo) {					
			layoutFile.setVisibility(View.VISIBLE);
		}
    }

    /**
     * Sets the icon, name and description, plus a risk rating that drives both the caption
     * background and the risk level row. The method branches into app, file, message and other
     * content types.
     */
    private void updateTitle() {
        // Default rating 3, which updateCaption and updateRiskLevel show as the medium level; it
        // is kept for PUP-type threats without a risky reputation.
        int riskRating = 3;
        ImageView titleIcon = (ImageView) findViewById(R.id.title_icon);
        Drawable icon = ThreatTypeHelper.getIcon(getApplicationContext(), threat);
        if (icon != null) {
            titleIcon.setImageDrawable(icon);
        }

        String name = threat.getObjectName();
        TextView tvTitleName = (TextView) findViewById(R.id.title_name);
        if (tvTitleName != null) {
            tvTitleName.setText(name);
        }

        TextView tvTitleDesc = (TextView) findViewById(R.id.title_desc);
        if (threat.getContentType().equals(ContentType.APP.getTypeString())) {
            if (tvTitleDesc != null) {
                String versionName = null;
                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(threat.getObjectId(), 0);
                    if (packageInfo != null) {
                        versionName = packageInfo.versionName;
                    }
                } catch (Exception e) {
                }
                if (versionName != null) {
                    String prefix = getString(R.string.config_about) + " ";
                    tvTitleDesc.setText(prefix + versionName);
                    tvTitleDesc.setVisibility(View.VISIBLE);
                } else {
                    tvTitleDesc.setVisibility(View.GONE);
                }
            }

            String repRating = threat.getMeta("ThreatMeta.McRepRating");
            int rating;
            boolean ratedRisky;
            // A stored rating of 3 or 4 is used as is; any other value or a missing meta becomes
            // 4. For example, "2" on a non-PUP app yields 4, while "2" on a PUP keeps the default
            // 3.
            if (repRating != null) {
                rating = Integer.parseInt(repRating);
                if (rating == 4 || rating == 3) {
                    ratedRisky = true;
                } else {
                    ratedRisky = false;
                    rating = 4;
                }
            } else {
                ratedRisky = false;
                rating = 4;
            }

            // PUPs without a reputation rating keep the medium level
            if (ratedRisky || (threat.getType() != Threat.Type.PUP && threat.getType() != Threat.Type.PUP_ADWARE
                    && threat.getType() != Threat.Type.PUP_SPYWARE && threat.getType() != Threat.Type.Suspicious)) {
                riskRating = rating;
            }
            updateCaption(riskRating);
            ((LinearLayout) findViewById(R.id.risk_level_view)).setVisibility(View.VISIBLE);
            updateRiskLevel(riskRating, (TextView) findViewById(R.id.risk_level_desc),
                    (ImageView) findViewById(R.id.risk_level_image));
        } else if (!threat.getContentType().equals(ContentType.SMS.getTypeString())
                && !threat.getContentType().equals(ContentType.MMS.getTypeString())) {
            if (threat.getContentType().equals(ContentType.FILE.getTypeString())) {
                int fileRating = ThreatTypeHelper.getRiskRating(threat);
                updateCaption(fileRating);

                // show only the file name, not the whole path
                int lastIndexOf = name.lastIndexOf("/");
                // Shows only the part after the last slash. For example, "/sdcard/Download/x.apk"
                // has its last slash at index 16, so substring(17) gives "x.apk"; a name without a
                // slash gives lastIndexOf -1 and keeps the whole name.
                String fileName = "";
                int start = lastIndexOf + 1;
                try {
                    fileName = name.substring(start);
                } catch (IndexOutOfBoundsException e) {
                }
                if (!TextUtils.isEmpty(fileName)) {
                    tvTitleName.setText(fileName);
                }

                ((LinearLayout) findViewById(R.id.risk_level_view)).setVisibility(View.VISIBLE);
                updateRiskLevel(fileRating, (TextView) findViewById(R.id.risk_level_desc),
                        (ImageView) findViewById(R.id.risk_level_image));
                if (tvTitleDesc != null && threat != null) {
                    tvTitleDesc.setText(Html.fromHtml(getString(R.string.detection_info_threat_name,
                            ThreatTypeHelper.getThreatName(threat))));
                }
            } else {
                if (tvTitleDesc != null) {
                    tvTitleDesc.setText(ThreatTypeHelper.getThreatName(threat));
                }
                // Other content types hide the risk row; their caption is level 4 unless the
                // threat is Suspicious, which keeps 3.
                updateCaption(threat.getType() != Threat.Type.Suspicious ? 4 : riskRating);
                ((LinearLayout) findViewById(R.id.risk_level_view)).setVisibility(View.GONE);
            }
        } else {
            // SMS and MMS threats take their rating from ThreatTypeHelper, and the title shows the
            // message string in place of the object name.
            int messageRating = ThreatTypeHelper.getRiskRating(threat);
            updateCaption(messageRating);
            ((LinearLayout) findViewById(R.id.risk_level_view)).setVisibility(View.VISIBLE);
            updateRiskLevel(messageRating, (TextView) findViewById(R.id.risk_level_desc),
                    (ImageView) findViewById(R.id.risk_level_image));
            String title = getString(R.string.message_info_title);
            if (title != null) {
                tvTitleName.setText(title);
                tvTitleDesc.setText(Html.fromHtml(getString(R.string.detection_info_threat_name,
                        ThreatTypeHelper.getThreatName(threat))));
            }
        }
    }

    /**
     * Maps a rating to a RiskLevel ordinal and applies it as the background level of both the
     * caption and the notch: 0 is Info, 2 and 3 are Reminding, 4 is Risk, and any other value is
     * Safe.
     */
    private void updateCaption(int rating) {
        int level;
        switch (rating) {
        case 0:
            level = RiskLevel.Info.ordinal();
            break;
        case 2:
        case 3:
            level = RiskLevel.Reminding.ordinal();
            break;
        case 4:
            level = RiskLevel.Risk.ordinal();
            break;
        default:
            level = RiskLevel.Safe.ordinal();
            break;
        }
        ((RelativeLayout) findViewById(R.id.app_caption)).getBackground().setLevel(level);
        findViewById(R.id.notch).getBackground().setLevel(level);
    }

    /**
     * Uses the same rating mapping as updateCaption, choosing the image level, text color and
     * description string together; the view is always made visible.
     */
    private void updateRiskLevel(int rating, TextView riskDesc, ImageView riskImage) {
        int color;
        String desc;
        switch (rating) {
        case 0:
            color = getResources().getColor(R.color.text_grey);
            riskImage.setVisibility(View.VISIBLE);
            riskImage.setImageLevel(RiskLevel.Info.ordinal());
            riskDesc.setVisibility(View.VISIBLE);
            desc = getString(R.string.app_risk_rating_unknown);
            break;
        case 2:
        case 3:
            color = getResources().getColor(R.color.text_orange);
            riskImage.setVisibility(View.VISIBLE);
            riskImage.setImageLevel(RiskLevel.Reminding.ordinal());
            riskDesc.setVisibility(View.VISIBLE);
            desc = getString(R.string.app_risk_rating_medium);
            break;
        case 4:
            color = getResources().getColor(R.color.text_red);
            riskImage.setVisibility(View.VISIBLE);
            riskImage.setImageLevel(RiskLevel.Risk.ordinal());
            riskDesc.setVisibility(View.VISIBLE);
            desc = getString(R.string.app_risk_rating_high);
            break;
        default:
            color = getResources().getColor(R.color.text_green);
            riskImage.setVisibility(View.VISIBLE);
            riskImage.setImageLevel(RiskLevel.Safe.ordinal());
            riskDesc.setVisibility(View.VISIBLE);
            desc = getString(R.string.app_risk_rating_safe);
            break;
        }
        riskDesc.setText(desc);
        riskDesc.setTextColor(color);
    }
	
	/**
	 * Flips the expanded flag, swaps the expander icon, and appends or removes the URL rows to
	 * match.
	 */
	private void toggleUrlList() {
		TextView url_desc = (TextView) findViewById(R.id.url_desc);
		if (urlListExpanded) {
			urlListExpanded = false;
			url_desc.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.expander_ic_minimized, 0);
			updateUrlDetails(false);
		} else {
			urlListExpanded = true;
			url_desc.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.expander_ic_maximized, 0);
			updateUrlDetails(true);
		}
    }
    
    /**
     * When appending, rows rated 3 are added first with the red icon, then rows rated 2 with the
     * yellow icon; URLs with any other rating get no row.
     */
    private void updateUrlDetails(boolean append) {
    	LinearLayout url_desc_layout = (LinearLayout) findViewById(R.id.url_desc_layout);
 	    TextView url_desc = (TextView) findViewById(R.id.url_desc);
 	    if (append && reputation != null) {
 	    	TextView urlView = null;
 	    	// Recorded before adding, so removeUrlViews can strip exactly the appended rows and
 	    	// keep the static children that come before them.
 	    	addedUrlCount = url_desc_layout.getChildCount();
 	    	for (RatingURL url : reputation.urls) {
 	    		if (url.rating == 3) {
 	    			urlView = new TextView(this);
 	    			urlView.setSingleLine();
 	    			urlView.setEllipsize(TextUtils.TruncateAt.END);
 	    			urlView.setTextColor(url_desc.getTextColors());
 	    			urlView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vsm_urldetail_red, 0, 0, 0);
 	    			urlView.setText("  " + url.name);
 	    			url_desc_layout.addView(urlView);
 	    		}
 	    	}
 	    	
 	    	for (RatingURL url : reputation.urls) {
 	    		if (url.rating == 2) {
 	    			urlView = new TextView(this);
 	    			urlView.setSingleLine();
 	    			urlView.setEllipsize(TextUtils.TruncateAt.END);
 	    			urlView.setTextColor(url_desc.getTextColors());
 	    			urlView.setText("  " + url.name);
 	    			urlView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vsm_urldetail_yellow, 0, 0, 0);
 	    			url_desc_layout.addView(urlView);
 	    		}
 	    	}
 	    } else {
 	    	removeUrlViews();
 	    }
    }

    /**
     * For example, with one static child and three appended rows, the count is 4 and addedUrlCount
     * is 1, so removeViews(1, 3) leaves only the original child.
     */
    private void removeUrlViews() {
 	    LinearLayout url_desc_layout = (LinearLayout) findViewById(R.id.url_desc_layout);
	    int count = url_desc_layout.getChildCount();
	    if (addedUrlCount > 0 && count > addedUrlCount) {
	    	url_desc_layout.removeViews(addedUrlCount, count-addedUrlCount);
	    	addedUrlCount = 0;
	    }
    }
    
    /**
     * Rows left over from an expanded state are removed first and appended again at the end, so a
     * refresh does not duplicate them.
     */
    private void updateUrlList(List<RatingURL> urls, boolean urlExist) {
    	LinearLayout url = (LinearLayout) findViewById(R.id.url_layout);
 	    if (urlListExpanded) {
 		    removeUrlViews();
 	    }
 	    if (urlExist) {
		    url.setVisibility(View.VISIBLE);
		    LinearLayout url_desc_layout = (LinearLayout) findViewById(R.id.url_desc_layout);
		    url_desc_layout.setVisibility(View.VISIBLE);
		    TextView url_desc = (TextView) findViewById(R.id.url_desc);
		    url_desc.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.expander_ic_minimized, 0);
		    url_desc.setClickable(true);
		    url_desc.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					toggleUrlList();
				}
			});
		    
			// The plural string is used for more than one URL; for example, three URLs use desc2
			// formatted with 3, and a single URL uses desc1.
			int infectedUrlCount = urls.size();
			String msg = null;
			if (infectedUrlCount > 1) {
                msg = getString(R.string.threat_details_url_desc2);
			} else {
				msg = getString(R.string.threat_details_url_desc1);
			}
			msg = String.format(msg, infectedUrlCount);
			url_desc.setText(msg);

		    if (urlListExpanded) {
		    	updateUrlDetails(true);
		    }
    	} else {
    		url.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Returns null for the content type list required by ThreatEventCallback.
     */
    @Override
    public List<String> getContentTypes(){
        return null;
    }

    /**
     * ActivityState that carries the shown threat across recreation, filled by rebuildOptionMenu
     * and read by ensureRebuildTask.
     */
    private class SavedState extends ActivityState{
        public Threat threat;
    }
}
