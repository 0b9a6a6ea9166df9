/*
 * Ties the virus-scan feature into the app's component lifecycle and switches it on or off with
 * the license. The constructor picks an SDK registry, either loaded by reflection from an
 * attribute or a DefaultBuilder. initialize hands that registry to VirusScanManager, registers for
 * license, locale and vsm.cfg storage events, and applies the current license at once.
 * onLicenseChanged then either starts scanning, config migration, monitoring, cloud scan,
 * infection reports, updates and the ransomware service, or stops them. The static licenseActive
 * flag records the result of that last call.
 */
package com.zenrivio.vsm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.android.attributes.Attributes2;
import com.zenrivio.android.attributes.AttributesManagerDelegate;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.component.Component;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.Storage;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.cloudscan.mc20.CloudScanManager;
import com.zenrivio.cloudscan.mc20.InfectionReportManager;
import com.zenrivio.cloudscan.mc20.CloudSettingsImpl;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.notificationtray.NotificationHelperService;
import com.zenrivio.ransomware.RansomwareService;
import com.zenrivio.resources.R;
import com.zenrivio.root.RootDetector;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.utils.FileUtils;
import com.zenrivio.utils.InitScanController;
import com.zenrivio.utils.LocaleChangedManager;
import com.zenrivio.utils.LocaleObserver;
import com.zenrivio.utils.LogRecorder;
import com.zenrivio.utils.McsUpdateHelper;
import com.zenrivio.utils.NotificationHelper;
import com.zenrivio.vsm.config.ConfigPaths;
import com.zenrivio.vsm.config.Customization;
import com.zenrivio.vsm.config.Settings2;
import com.zenrivio.vsm.config.VsmProfile;
import com.zenrivio.vsm.endprotection.EndProtectionMgr;
import com.zenrivio.vsm.monitor.MonitorController;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.ScanQueue;
import com.zenrivio.vsm.sdk.SdkRegistry;
import com.zenrivio.vsm.sdk.VirusScanManager;
import com.zenrivio.vsm.sdk.VsmThreatMgr;
import com.zenrivio.vsm.storage.PrefStorage;
import com.zenrivio.vsmandroid.SeparateLogManager;
import com.zenrivio.vsmandroid.UpdateScheduler;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.CommonPhoneUtils;

import java.lang.reflect.Constructor;
import java.util.Locale;

public class VSMComponent implements Component, EditableStorage.ChangeListener, LicenseObserver, LocaleObserver {
	/**
	 * Holds the result of the previous onLicenseChanged and is shared by every instance in the
	 * process. It starts false, so the first activation in a process counts as a reactivation for
	 * the threat notification check.
	 */
	private static boolean licenseActive = false;	
	protected final Context appContext;
    private final SdkRegistry builder;
    /**
     * Used as the fallback when APP/AppVerCode is missing or not a number, and as the threshold in
     * upgradeSettings. A stored 430010 gives OssType 1 and 420000 gives 2. A missing value counts
     * as 430002 and gives 1.
     */
    private final int defaultVersionCode = 430002;
    
	public VSMComponent(final Context context, final AttributeSet attrs) {	    
	    Log2.debug("VSMComponent", "VSMComponent");	    
		appContext = context.getApplicationContext();
		builder = createBuilder(context, attrs);
	}

    /**
     * The class named by the builder attribute must be an SdkRegistry with a public (Context,
     * AttributeSet) constructor. Any exception along the way, such as a missing class, a missing
     * constructor or a failed cast, is only logged. A DefaultBuilder is then used, as it is when
     * the attribute is absent.
     */
    private static final SdkRegistry createBuilder(final Context context, final AttributeSet attrs) {
        SdkRegistry b = null;
        final String name;
        try {
            name  = attrs.getAttributeValue(null, "builder");
            if (name != null) {
                final Class<?> clz = context.getClassLoader().loadClass(name);
                final Constructor<?> c = clz.getConstructor(Context.class, AttributeSet.class);
                b = (SdkRegistry)c.newInstance(context, attrs);
            }
        } catch (Exception e) {
            Log2.debug("VSMComponent", "createBuilder()", e);
        }
        return (b != null) ? b : new DefaultBuilder(context, attrs);
    }

    /**
     * Fires a PendingIntent built by the notification helper service. When no intent can be built,
     * nothing happens, and a cancelled intent is logged rather than thrown.
     */
    private void sendNotification(final String message){
        final NotificationHelperService.Builder abuilder = new NotificationHelperService.Builder(appContext, 0);
        abuilder.setMessage(message);
        PendingIntent pendingIntent = abuilder.buildPendingIntent();
        if(pendingIntent != null){
        	try {
        		pendingIntent.send();
	        } catch (final PendingIntent.CanceledException e) {
	            Log2.error("VSMComponent", "", e);
	        }
        }
    }
	
	/**
	 * Needs both the cloud scan manager and its preferences; if either is missing, cloud scan is
	 * not even enabled. Otherwise cloud scan is enabled first, and then the server, locale, device
	 * identifier and enhanced-scan flag are set.
	 */
	private void configureCloudScan() {
		if (appContext == null) {
			return;
		}
		
		final CloudScanManager cloudScanMgr = CloudScanManager.getInstance(appContext);
		if (cloudScanMgr == null) {
			return;
		}
		
		final CloudSettingsImpl pref = cloudScanMgr.getPreferences();
		if (pref == null) {
			return;
		}
		
		cloudScanMgr.enableByUser();
		
		final AttributesManagerDelegate attrMgr = new AttributesManagerDelegate(appContext);
		final Attributes2 attrs = attrMgr.getAttributes("com.zenrivio.cloudscan");
		
		// The server address and key come from the com.zenrivio.cloudscan attributes, with
		// built-in defaults when they are not set.
		final String serverUrl = attrs.getString("serverUrl", "https://appcloud.example/aa");
		final String serverKey = attrs.getString("serverKey", "YOUR_SERVER_KEY");
		CloudScanManager.StringPair strPair = new CloudScanManager.StringPair();
		strPair.first = serverUrl;
		strPair.second = serverKey;
		pref.setScanServer(strPair);
		
		pref.setLocale(Locale.getDefault());
		
		pref.setDeviceIdentifier(CommonPhoneUtils.getDeviceIdentifier(appContext));
		
		// Parsed with Boolean.parseBoolean, so only "true" in any letter case enables it. "TRUE"
		// enables, while "yes" or "1" disable, and an absent attribute defaults to enabled.
		final boolean enhanceScanApi = Boolean.parseBoolean(attrs.getString("enhanceScanAPI", Boolean.toString(true)));
		if (enhanceScanApi) {
		    pref.enableEnhancedScan();
		}
		else {
		    pref.disableEnhancedScan();
		}
		
	}
	
	
	private void disableCloudScan() {
		final CloudScanManager cloudScanMgr = CloudScanManager.getInstance(appContext);
		if (cloudScanMgr == null) {
			return;
		}		
		cloudScanMgr.disableByUser();
	}

	/**
	 * Uses the same guards as configureCloudScan, plus one on the infection report manager.
	 * Signature telemetry is applied first, which sets the report manager's enabled state from the
	 * stored preference. The cloud settings' report flag then comes from the enableInfectionReport
	 * attribute, default true.
	 */
	private void configureInfectionReport() {
		if (appContext == null) {
			return;
		}
		
		final InfectionReportManager irMgr = InfectionReportManager.getInstance(appContext);
		if (irMgr == null) {
			return;
		}
		
		final CloudScanManager cloudScanMgr = CloudScanManager.getInstance(appContext);
		if (cloudScanMgr == null) {
			return;
		}
		
		final CloudSettingsImpl pref = cloudScanMgr.getPreferences();
		if (pref == null) {
			return;
		}
		
		final AttributesManagerDelegate attrMgr = new AttributesManagerDelegate(appContext);
		final Attributes2 attrs = attrMgr.getAttributes("com.zenrivio.cloudscan");
		
		final String detServerUrl = attrs.getString("detServerUrl", "https://appcloud.example/det");
		final String detServerKey = attrs.getString("detServerKey", "YOUR_DET_SERVER_KEY");

        applySignatureTelemetry();
		pref.setInfectionReportEnabled(attrs.getBoolean("enableInfectionReport", true));
		CloudScanManager.StringPair strPair = new CloudScanManager.StringPair();
		strPair.first = detServerUrl;
		strPair.second = detServerKey;
		pref.setDetectionServer(strPair);
		
		pref.setLocale(Locale.getDefault());
		
		pref.setDeviceIdentifier(CommonPhoneUtils.getDeviceIdentifier(appContext));
	}
	
	
	/**
	 * Used on license loss: both the report manager and the scan manager's debug logging are
	 * switched off, whatever the stored telemetry preference says.
	 */
	private void disableInfectionReport() {
		
		final InfectionReportManager irMgr = InfectionReportManager.getInstance(appContext);
		if (irMgr != null) {
			irMgr.setEnabled(false);
		}

		VirusScanManager.getInstance(appContext).setDebugLogging(false);
	}
	
	/**
	 * End protection is on unless the com.zenrivio.vsm attributes set disableEndProtection; with
	 * no attributes at all, it stays on.
	 */
	private void startEndProtection() {
	    final AttributesManagerDelegate attrMgr = new AttributesManagerDelegate(appContext);
	    final Attributes2 attrs = attrMgr.getAttributes("com.zenrivio.vsm");
	    boolean enable = true;
	    if (attrs != null) {
	        enable = !attrs.getBoolean("disableEndProtection", false);
	    }
	    
	    if (enable) {
	        EndProtectionMgr.getInstance(appContext).init();
	    }
	}
	
	/**
	 * Uses the same attribute test as startEndProtection, so when disableEndProtection kept init
	 * from running, deinit is skipped too.
	 */
	private void stopEndProtection() {
	    final AttributesManagerDelegate attrMgr = new AttributesManagerDelegate(appContext);
        final Attributes2 attrs = attrMgr.getAttributes("com.zenrivio.vsm");
        boolean enable = true;
        if (attrs != null) {
            enable = !attrs.getBoolean("disableEndProtection", false);
        }
        
        if (enable) {
            EndProtectionMgr.getInstance(appContext).deinit();
        }
	}
	
	/**
	 * Synchronized, so two callers cannot run these steps at the same time on one instance.
	 * ConfigPaths decides among first launch, upgrade and downgrade, and when none applies nothing
	 * changes. In both setup branches, markConfigured is called before the initial update is
	 * queued.
	 */
	private synchronized void applyConfigState() {
		if (ConfigPaths.isFirstLaunch(appContext)) {
			Settings2.getInstance(appContext).setState(0);
			Settings2.getInstance(appContext)
			.setValue("APP", "AppRun", "true");
			
			ConfigPaths.markConfigured(appContext);

			//start an initial update action
			startInitialUpdate();
		
			//schedule periodically updates
			UpdateScheduler updateScheduler = UpdateScheduler.getInstance(appContext);
			updateScheduler.start();

			  //VSM Profile Check
            final boolean enableProfile = PrefStorage.getBoolean(appContext, "enable_vsm_profile", false);
            final boolean isVsmInitShown = PrefStorage.getBoolean(appContext, "enable_init_vsm_profile_dialog", false);
            // The profile is set up only when the profile feature is enabled and its initial
            // dialog has not been marked as shown.
            if (enableProfile && !isVsmInitShown) {
                VsmProfile.init(appContext);
            }
		}
		else if (ConfigPaths.isUpgrade(appContext)) {
			// The upgrade runs in this order: customization, loading the bundled config, then
			// filling in missing settings. upgradeSettings reads the stored version code before
			// markConfigured is called.
			Customization.getInstance(appContext).apply(appContext);
			mergeCfgFile();
			
			//Add/Modify some settings.
			upgradeSettings();

			LogRecorder.clear(appContext);
			
			ConfigPaths.markConfigured(appContext);

			//start an initial update action
			Settings2.getInstance(appContext)
				.setValue("APP", "FirstUpdateIsRun", "false");
			startInitialUpdate();
		} 
		else if (ConfigPaths.isDowngrade(appContext)) {
			// A downgrade only clears the log recorder; settings and configured state are left as
			// they are.
			LogRecorder.clear(appContext);
		}
	}
	
	private void upgradeSettings() {
		final Settings2 settings = Settings2.getInstance(appContext);
		
		// The value passed as the default doubles as the marker: getting it back means no value is
		// stored, and only then is one written. Values already present are kept through the
		// upgrade.
		if (settings.getInt("SETTINGS", "OsuType",
				-35434565) == -35434565) {
			settings.setValue("SETTINGS", "OsuType",
					String.valueOf(2));
		}
		
		if (settings.getInt("SETTINGS", "OssType",
				-35434565) == -35434565) {
            final int ossTypeDef = (getStoredVersionCode() >= defaultVersionCode) ? 1 : 2;
			settings.setValue("SETTINGS", "OssType",
					String.valueOf(ossTypeDef));
		}
	}

	/**
	 * Copies the raw vsm_appcfg resource into the config directory, named after the settings file
	 * plus ".new.tmp". It then loads that copy into Settings2 and deletes it.
	 */
	private void mergeCfgFile() {
        Log2.debug("VSMComponent", "mergeCfgFile");
		String newPath;
		final Settings2 settings = Settings2.getInstance(appContext);
		newPath = settings.getFileName() + ".new.tmp";
		FileUtils.copyRawResource(appContext, ConfigPaths.getConfigDir(appContext), newPath, R.raw.vsm_appcfg);
		settings.load(ConfigPaths.getConfigDir(appContext) + newPath);
		FileUtils.deleteIfExists(ConfigPaths.getConfigDir(appContext) + newPath);
	}
	
	/**
	 * Queued on TaskExecutor, so the caller does not wait. It does nothing if McsUpdateMgr is not
	 * registered or already has a current task. Otherwise it starts an UpdateInitial record using
	 * the update server and settings from Settings2.
	 */
	private void startInitialUpdate() {
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				final McsUpdateMgr updateMgr = 
					(McsUpdateMgr) VirusScanManager.getInstance(appContext)
						.getManager("sdk:McsUpdateMgr");
				if (updateMgr != null) {
					if (updateMgr.getCurrentTask() == null) {
						Log2.debug("VSMComponent", "start initial MCS update.");
						final Settings2 settings = Settings2.getInstance(appContext);
						final McsUpdateHelper.UpdateRecord rec = new McsUpdateHelper.UpdateRecord("UpdateInitial", 
										2, 
										settings.getUpdateServer(), 
										settings.getUpdateSettings(),
										null);
						updateMgr.startUpdate(rec, null);
					}
				}

			}
		};
		TaskExecutor.execute(task);
	}
	
	/**
	 * The enable_signature_telemetry preference, default true, drives both the scan manager's
	 * debug logging and the report manager's enabled state. It runs on activation through
	 * configureInfectionReport and again whenever onStorageChanged sees that key.
	 */
	private void applySignatureTelemetry() {
		final boolean isEnable = 
			PrefStorage.getBoolean(appContext, "enable_signature_telemetry", /*default = */ true);
		VirusScanManager.getInstance(appContext).setDebugLogging(isEnable);
		
		final InfectionReportManager irMgr = InfectionReportManager.getInstance(appContext);

		if (irMgr != null) {
			irMgr.setEnabled(isEnable);
		}
	}
	
	   /**
	    * Text that is not a number is caught, its stack trace printed, and the default kept.
	    */
	   private int getStoredVersionCode() {
	        int storedVerCode = defaultVersionCode;
	        final Settings2 settings = Settings2.getInstance(appContext);
	        final String storedVerCodeStr = settings.getString(
	            "APP", "AppVerCode");
	        if (null != storedVerCodeStr) {
	            try {
	                storedVerCode = Integer.parseInt(
	                    storedVerCodeStr);
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
	        return storedVerCode;
	    }
	
	@Override
    public void onLocaleChanged() {
	    if (Log2.isLoggable("VSMComponent", Log.DEBUG)) {
	        Log2.debug("VSMComponent", "locale changed to " + Locale.getDefault().getLanguage());
	    }
	    // Runs on the task executor: it refreshes the notification text and passes the new default
	    // locale to the cloud scan settings.
	    final Runnable r = new Runnable() {
            @Override
            public void run() {
                NotificationHelper.updateNotification(appContext, false);
                final CloudScanManager cloudScanMgr = CloudScanManager.getInstance(appContext);
                final CloudSettingsImpl prefs = cloudScanMgr.getPreferences();
                prefs.setLocale(Locale.getDefault());
            }};
        TaskExecutor.execute(r);
	}

    @Override
    public void onStorageChanged(final EditableStorage storage, final String key) {
        if ("enable_signature_telemetry".equals(key)) {
            applySignatureTelemetry();
        }
    }
    
    @Override
    public String getName() {
        return "vsm";
    }

	@Override
	public void initialize() {
	    Log2.debug("VSMComponent", "initialize");
	    final VirusScanManager mgr = VirusScanManager.getInstance(appContext);
	    // Set before the license is applied below, so the manager already has its registry when it
	    // is activated.
	    mgr.setBuilder(builder);
		final ComponentRegistrar componentRegistrar = new ComponentRegistrar(appContext);
		componentRegistrar.registerLicenseObserver(this);
		final LocaleChangedManager localeChangedReceiverMgr = LocaleChangedManager.getInstance(appContext);
		localeChangedReceiverMgr.addObserver(this);		
		// Applies the current license right away instead of waiting for the first license event.
		onLicenseChanged();

		final Storage st = new StorageManagerDelegate(appContext).getStorage("vsm.cfg");
		if (st instanceof EditableStorage) {
			((EditableStorage)st).addListener(this);
		}
	}
	
	@Override
	public void onLowMemory() {
		//do nothing
	}
	
	@Override
	public void onLicenseChanged() {
		Log2.debug("VSMComponent", "onLicenseChanged");
		final ComponentRegistrar registrar = new ComponentRegistrar(appContext);		
		
		if (registrar.isFeatureEnabled("vsm")) {
			Log2.debug("VSMComponent", "License is valid.");
			final VirusScanManager mgr = VirusScanManager.getInstance(appContext);
			mgr.setActive(true);
			
			final VsmGlobalObserver observer = VsmGlobalObserver.getInstance(appContext);
			observer.register();
			
			final boolean cfgSet = Settings2.getInstance(appContext).getBoolean(
	                "SETTINGS",
	                "SeparateLog", false);	
			if (cfgSet) {
				final SeparateLogManager sepLogManager = SeparateLogManager
						.getInstance(appContext);
				if (sepLogManager != null) {
					sepLogManager.start();
				}
			}
			
			// Runs the first-launch or upgrade steps before the services below are started.
			applyConfigState();
			
			OasManager oasMgr = OasManager.getInstance(appContext);
			oasMgr.start();
			
			//Send onetime only notification	
			if (!PrefStorage.getBoolean(appContext, "oas_enable_toast_suppressed", false))
			{
				// The auto-scan notice goes out once: only when it is not suppressed and not yet
				// shown. Afterwards the shown flag is stored as "true", so later activations skip
				// it.
				if (!PrefStorage.getBoolean(appContext, "oas_enable_toast_shown", false))
				{
					String oasEnabledText = appContext.getString(R.string.vsm_auto_scan_status) + appContext.getString(R.string.state_on);
					sendNotification(oasEnabledText);
	                // SetPrefs
	                PrefStorage.setString(appContext, "oas_enable_toast_shown", Boolean.toString(true));
				}
			}
			
			InitScanController.getInstance(appContext).setScanEnabled(
			        StateManager.getInstance(appContext).isInitialScanEnabled());
			
			VsmThreatMgr ss = (VsmThreatMgr) VirusScanManager.getInstance(
                    appContext).getManager("sdk:ThreatMgr");
			// Refreshes the notification only on a change from inactive to active while stored
			// threats exist, not on repeated activations.
			if(!licenseActive && ss != null && ss.getCount() > 0){
			    //Threat exists and reactivation -Display Notification 
			    NotificationHelper.updateNotification(appContext,false);
			}
			
			startEndProtection();
			MonitorController.getInstance(appContext).start();
			configureCloudScan();
			configureInfectionReport();
						
			UpdateScheduler updateScheduler = UpdateScheduler.getInstance(appContext);
			updateScheduler.start();			

			//Register THREAT_CALLBACK
            if (null == ss) {
                ss = (VsmThreatMgr) VirusScanManager.getInstance(
                        appContext).getManager("sdk:ThreatMgr");
            }
            if (null != ss) {
                final Settings2 settings = Settings2.getInstance(appContext);
                // The do-while(false) acts as a block that can be left early with break. With
                // SETTINGS/PupScan true, the default, the PupThreatFilter callback is removed by
                // key. Only when it is false is a new filter added as an event callback.
                do {
                    final boolean isVersionUpgraded
                         = settings.getBoolean(
                           "SETTINGS",
                           "PupScan", true);
                    if (isVersionUpgraded) {
                        ss.removeByKey(PupThreatFilter.getKey());
                        break;
                    }
                    ss.addEventCallback(new PupThreatFilter());
                } while (false);
            }

			ShareManager.getInstance(appContext).setThreshold("vsm_share",
					PrefStorage.getInt(appContext, "vsm_share_threshold", 1));

			// Here the ransomware service is started plainly; on license loss it is started again
			// with intent_name_stop_self set.
			final Intent intent = new Intent(appContext, RansomwareService.class);
			appContext.startService(intent);

            RootDetector.getInstance(appContext).detectRoot();
			// Set last, so the reactivation check above still sees the previous state.
			licenseActive = true;
		} else {
			Log2.debug("VSMComponent", "License is invalid.");
			
			// Reverses activation: end protection, monitoring, the notification, OAS, the global
			// observer, the scan manager, cloud scan, infection reports and update scheduling are
			// all switched off.
			stopEndProtection();
			MonitorController.getInstance(appContext).stop();
            //If not active, remove notification.
            NotificationHelper.removeNotification(appContext);
			final OasManager oasMgr = OasManager.getInstance(appContext);
			oasMgr.stop();

			final VsmGlobalObserver observer = VsmGlobalObserver.getInstance(appContext);
			observer.unregister();
			
			final VirusScanManager mgr = VirusScanManager.getInstance(appContext);
			mgr.setActive(false);

			disableCloudScan();
			disableInfectionReport();
			
			final UpdateScheduler updateScheduler = UpdateScheduler.getInstance(appContext);
			updateScheduler.stop();
			Intent intent = new Intent(appContext, RansomwareService.class);
            intent.putExtra("intent_name_stop_self", true);
			appContext.startService(intent);

			licenseActive = false;
		}
	}
	
	@Override
	public void reset() {
		Log2.debug("VSMComponent", "clearUserData");
		Settings2.getInstance(appContext).clear();
		PrefStorage.clear(appContext);
		Storage c = (new StorageManagerDelegate(appContext)).getStorage("asf.storage");
		((EditableStorage)c).getEditor().clear().commit();
		VsmThreatMgr ss = (VsmThreatMgr) VirusScanManager.getInstance(
		        appContext).getManager("sdk:ThreatMgr");
		if(ss != null) {
		    ss.reset();
		}
		
		ScanQueue tss = (ScanQueue) VirusScanManager.getInstance(
                appContext).getManager("sdk:TrustedThreatMgr");
		if(tss != null) {
		    tss.clearEntries();
		}
		LogRecorder.clear(appContext);
		CloudScanManager.getInstance(appContext).getScanResultStore().clear();
		VsmProfile.clear(appContext);
	}
}
