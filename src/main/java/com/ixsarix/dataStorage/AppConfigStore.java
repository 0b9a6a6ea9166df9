/*
 * A single shared settings store built on StateManager: each typed getter and setter maps a fixed
 * key to the inherited string, long, int, boolean or encrypted preference helpers, and a few
 * auto-backup options are read from the default shared preferences file instead. It also manages
 * the block list (the buddy entries) held in the static StorageDatabase, opening and closing it
 * under StorageDatabase.LOCK for each operation. Most block-list writes then publish the list
 * under "bl:" through CommonPhoneUtils and call notifyChanged, which posts true to changeLiveData
 * for active observers. getInstance must run first in a process, because only it creates the
 * storage and the encryption key the other calls rely on.
 */
package com.ixsarix.dataStorage;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.command.Command;
import com.zenrivio.utils.CompatibilityUtils;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.StateManager;
import com.zenrivio.wsstorage.StorageDatabase;
import com.ixsarix.commands.UserUpdateCommand;
import com.ixsarix.notification.EventBasedNotification;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.StringTokenizer;

public final class AppConfigStore extends StateManager{
	/**
	 * The one shared instance; getInstance creates it on first use, and init replaces it.
	 */
	private static AppConfigStore sInstance = null;
	/**
	 * Carries only the value true, as a "something changed" signal for UI observers; notifyChanged
	 * is the only writer.
	 */
	private final MutableLiveData<Boolean> changeLiveData = new MutableLiveData<>();
	

	/**
	 * Private; instances come only from getInstance or init. StateManager is initialized with the
	 * application context.
	 */
	private AppConfigStore(Context context) {
		StateManager.initialize(context.getApplicationContext());
	}

	/**
	 * The first call builds the instance, stores the application context, loads the encryption
	 * key, creates the shared StorageDatabase and writes missing defaults, in that order. Later
	 * calls only repair state: they retry the key while it is empty and fill a missing context.
	 */
	public static synchronized AppConfigStore getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new AppConfigStore(context);
            sInstance.context = context.getApplicationContext();
            sInstance.initEncryptionKey();
            // storage is a static StateManager field, so this one database object serves every
            // instance; init does not create it.
            storage = new StorageDatabase(context);
            sInstance.initDefaults2();
            return sInstance;
        }
        // If the key could not be loaded on an earlier call, it is tried again here, and defaults
        // are written only once a non-empty key is available.
        if ((encryptionKey == null) || (encryptionKey.length() == 0))
        {
            sInstance.initEncryptionKey();
            if ((encryptionKey != null) && (encryptionKey.length() > 0))
                sInstance.initDefaults2();
        }
        if (sInstance.context == null)
            sInstance.context = context.getApplicationContext();
        return sInstance;
    }


	/**
	 * Each default is written only when its key is absent from the QuaveVexAppConfig preferences
	 * file, so repeated calls never overwrite stored values.
	 */
	private void initDefaults2() {
		SharedPreferences prefs = context.getSharedPreferences("QuaveVexAppConfig", Context.MODE_PRIVATE);
		if (!prefs.contains("CurrentSIM"))
		{
			setString("CurrentSIM", "");
		}

        if (!prefs.contains("TrackLocationLastTime"))
        {
        	setLongPref("TrackLocationLastTime", 0L);
        }

        if (!prefs.contains("PtCmdLastTimeDisable"))
        {
        	setLongPref("PtCmdLastTimeDisable", 0L);
        }

        if (!prefs.contains("PtcmdWrongAttempt"))
        { 
        	setLongPref("PtcmdWrongAttempt", 0L); 
        }
        
        if (!prefs.contains("ResponsePendingFromMMSServer"))
        { 
        	setBooleanPref("ResponsePendingFromMMSServer", false); 
        }
        
        if (!prefs.contains("IsEmailUsername"))
        { 
        	setBooleanPref("IsEmailUsername", false); 
        }
		
        if (!prefs.contains("subscription_types")) { 
        	setString("subscription_types", "");
        }
	}

	/**
	 * Builds a fresh instance and writes missing defaults, without loading the encryption key or
	 * creating storage. Any exception is swallowed and sInstance is left as it was.
	 */
	public static void init(Context context) {
		AppConfigStore tempStore;
		try {
			tempStore = new AppConfigStore(context);
            tempStore.context = context.getApplicationContext();
            tempStore.initDefaults2();
            // Assigned last, so a failure in the constructor or in initDefaults2 never publishes a
            // half-built instance.
            sInstance=tempStore;
		}catch(Exception exception) {
			
		}
	}

	/**
	 * Never creates an instance, so this returns null until getInstance or init has run.
	 */
	public static AppConfigStore getExisting(Context context)
	{
		// A caller's context is used only to fill in a missing one; an existing context is kept.
		if ((sInstance != null) && (sInstance.context == null))
        {
            sInstance.context = context.getApplicationContext();
        }
		return sInstance;
	}

	@Override
	public void setProductKey(String currentKey) {
		// A null key is stored as "", which getProductKey returns and isSubKeyEntryRequired treats
		// as no key entered.
		if(currentKey == null) {
			currentKey = "";
		}
		setString("encrypted_product_key", currentKey);
	}
	
	/**
	 * Returns the stored RegReminderBootCount, or 0 when it was never written; migrateLegacyPrefs
	 * adds one to it.
	 */
	public long initDefaults()
	{
		return getLongPref("RegReminderBootCount", 0);
	}
	
	/**
	 * Writes the given count under PtcmdWrongAttempt, the same key that getPtcmdWrongAttempt reads
	 * back as an int.
	 */
	public void licenseTypeName(int bootReminderCount)
	{
		setLongPref("PtcmdWrongAttempt", bootReminderCount);
	}
	
	/**
	 * Saves a volume and its stream type as a pair for restoreVolume; passing -1, -1 marks that
	 * nothing is saved.
	 */
	public void saveVolumeState(int paramInt1, int paramInt2)
	{
		setLongPref("VOLUME_LEVEL", paramInt1);
		setLongPref("STREAM_TYPE", paramInt2);
	}
	
	/**
	 * Updates the entry with this id under the database lock, then publishes the whole block list
	 * from getBuddyNames and notifies observers.
	 */
	public void setBlockListFlags(long id)
	{
		synchronized (StorageDatabase.LOCK) {
			((StateManager) this).storage.open();
			storage.updateEntry(id);
			storage.close();
		}
		Bundle bundle = new Bundle();
	    bundle.putString("BL", getBuddyNames(false, false));
	    CommonPhoneUtils.publishUpdate(context, "bl:", bundle);
	    notifyChanged();
	}
	
	/**
	 * Same lock, open and close pattern as setBlockListFlags, but it sets the entry's enabled flag
	 * to the given value and then publishes the list.
	 */
	public void setBlockListFlag(long id, boolean enabled)
	{
		synchronized (StorageDatabase.LOCK) {
	      ((StateManager)this).storage.open();
	      storage.setEntryFlag(id, enabled);
	      storage.close();
	    }
	    Bundle bundle = new Bundle();
	    bundle.putString("BL", getBuddyNames(false, false));
	    CommonPhoneUtils.publishUpdate(this.context, "bl:", bundle);
	}
	
	/**
	 * Restores only when the saved stream matches. For example, with VOLUME_LEVEL 5 and
	 * STREAM_TYPE 2, restoreVolume(ctx, 2) sets stream 2 to volume 5 and clears both values, while
	 * restoreVolume(ctx, 3) changes nothing.
	 */
	public void restoreVolume(Context context, int stream)
	{
		int volume = (int)getLongPref("VOLUME_LEVEL", -1L);
		int streamType = (int)getLongPref("STREAM_TYPE", -1L);
		if (streamType == stream) {
			if (volume != -1)
				((AudioManager)context.getSystemService("audio")).setStreamVolume(stream, volume, 0);
			// Clearing the pair makes a second call a no-op, even when the saved volume was -1 and
			// nothing was set.
			saveVolumeState(-1, -1);
		}
	}
	
	/**
	 * Only the ordinal is stored, so reordering Command.Direction changes what values already on
	 * the device mean.
	 */
	public void setIncomingWipeDirection(Command.Direction direction) {
		setLongPref("IS_INCOMING_WIPE", direction.ordinal());
	}
	
	public void setUserEmailError(UserUpdateCommand.UserUpdateError error)
	{
		setString("UserEmailError", error.toString());
	}
	
	/**
	 * Saves the current time in milliseconds under the event type's own key; getEventTime reads it
	 * back, with 0 when the event never happened.
	 */
	public void recordEventTime(EventBasedNotification.EventTypes eventType)
	{
		setLongPref(eventType.getKey(), System.currentTimeMillis());
	}
	
	public void setDc(boolean dc)
	{
		setBooleanPref("IsDC", dc);
	}
	

	public void setTrackActivatedChangedFromServer(boolean changed)
	{
		setBooleanPref("IS_TRACK_ACTIVATED_CHANGED_FROM_SERVER", changed);
	}

	
	public void setNoSimSetting(boolean noSim)
	{
		setBooleanPref("NO_SIM_SETTING", noSim);
	}

	
	public void setShowForceUpgrade(boolean show)
	{
		setBooleanPref("SHOW_FORCE_UPGRADE", show);
	}

	
	public void setForceUpgradeScreen(boolean upgrade)
	{
		setBooleanPref("FORCE_UPGRADE_SCREEN", upgrade);
	}
	
	public void setSurveyUpdateScheduled(boolean surveyUpdate)
	{
		setBooleanPref("is_survey_update_scheduled", surveyUpdate);
	}
	
	public void setForceUpgradeMandatoryScreen(boolean mandatoryUpdate)
	{
		setBooleanPref("FORCE_UPGRADE_MANDATORY_SCREEN", mandatoryUpdate);
	}
	
	public void setMonetizationNoAdNotification(boolean noAdNotification)
	{
		setBooleanPref("MONETIZATION_NO_AD_NOTIFICATION", noAdNotification);
	}
	
	
    
    @Override
    public String getProductKey()
	{
		return getString2("encrypted_product_key", "");
	}
    
    public void setSubscriptionDuration(String paramString)
    {
      setString("SUBSCRIPTION_DURATION", paramString);
    }
    
    public void setSubscriptionCurrencyAndValue(String paramString)
    {
      setString("SUBSCRIPTION_CURRENCY_AND_VALUE", paramString);
    }
    
    public void setForceUpgradeDownloadUrl(String forceUpgradeUrl)
    {
      setString("FORCE_UPGRADE_DOWNLOAD_URL", forceUpgradeUrl);
    }
    
    public void setSurveyLocale(String surveyLocale)
    {
      setString("survey_locale", surveyLocale);
    }
    
    public void setForceUpgradeVersionName(String forceUpgradeVersionName)
    {
      setString("FORCE_UPGRADE_VERSION_NAME", forceUpgradeVersionName);
    }
    
    /**
     * Reads any boolean key by name and defaults to false; setFlag writes the same key space.
     */
    public boolean isFlagSet(String flagName)
    {
      return getBooleanPref(flagName, false);
    }
    
    public void setBackUpVideosEnabled(boolean backUpVideosBool)
    {
      setBooleanPref("BackUpVideosEnabled", backUpVideosBool);
    }
    
    public void setBackUpStorageEnabled(boolean backUpStorageBool)
    {
      setBooleanPref("BackUpStorageEnabled", backUpStorageBool);
    }
    
    public void setHasPendingAuthsim(boolean hasPendingAuthsimBool)
    {
      setBooleanPref("HAS_PENDING_AUTHSIM", hasPendingAuthsimBool);
    }
    
    public void setHasPendingTrackSimState(boolean hasPendingTrackBool)
    {
      setBooleanPref("HAS_PENDING_TRACK_SIM_STATE", hasPendingTrackBool);
    }
    
    public void setPendingAuthsimWithFaParam(boolean isPendingAuthsimFaParamBool)
    {
      setBooleanPref("IS_PENDING_AUTHSIM_WITH_FA_PARAM", isPendingAuthsimFaParamBool);
    }
    
    public long getEventTime(EventBasedNotification.EventTypes eventTypes)
    {
        return getLongPref(eventTypes.getKey(), 0);
    }
    
	
	/**
	 * Read-then-write increment of RegReminderBootCount: stored 3 becomes 4, and unset becomes 1.
	 */
	public void migrateLegacyPrefs()
	{
		long l = initDefaults() + 1;
		setLongPref("RegReminderBootCount",l);
	}
	
	/**
	 * Parses a comma-separated list of "name:number" tokens into block-list entries. For "Mom%2C
	 * Dad:555,777", the first token becomes name "Mom, Dad" with number 555, and the second, which
	 * has no colon, becomes "Buddy1" with number 777. An empty string adds nothing.
	 */
	public void saveBuddyList(String name)
	{
		StringTokenizer local = new StringTokenizer( name, "," );
	    int int_mask = 0;
	    for (;local.hasMoreTokens();)
	    {
	      String name1;
	      String token = local.nextToken();
	      // 58 is the character code of ':'. The last colon splits the token, so "a:b:5" gives
	      // name "a:b" and number "5".
	      int colonIndex = token.lastIndexOf(58);
	      if (colonIndex == -1)
	      {
	        // Counts only unnamed tokens, so the second token without a colon gets "Buddy2"
	        // however many named tokens come between.
	        int_mask += 1;
	        name1 = "Buddy" + int_mask; 
	      } else {
	        // The %2C and %3A escapes are decoded in the name only; the number part is passed on
	        // unchanged.
	        name1 = token.substring(0, colonIndex).replace("%2C", ",").replace("%3A", ":");
	        token = token.substring(colonIndex + 1, token.length());
	      }
	      // Each token goes through addBlockListEntry, so every entry does its own database write,
	      // publish and notify.
	      addBlockListEntry(name1, token, true);
	    }
	    
	}
	

	public void setResponsePendingFromMmsServer(boolean responsePendingFromMMSServer)
	{
		setBooleanPref("ResponsePendingFromMMSServer", responsePendingFromMMSServer);
	}

	

	/**
	 * Inserts one block-list entry under the database lock and returns the value
	 * StorageDatabase.addEntry gives back. It then publishes the list and notifies observers.
	 */
	public long addBlockListEntry(String name, String desc, boolean isEnabled) {
		long retVal = 0;
	    synchronized (StorageDatabase.LOCK) {
	        ((StateManager)this).storage.open();
	        // addEntry takes the description, meaning the number, first and the name second, the
	        // reverse of this method's parameters.
	        retVal = storage.addEntry(desc, name, isEnabled);
	        ((StateManager)this).storage.close();
	      }   
	    Bundle bundle = new Bundle();
	    bundle.putString("BL", getBuddyNames(false, false));
	    CommonPhoneUtils.publishUpdate(context, "bl:", bundle);
	    notifyChanged();
	    return retVal;
	}

	
	
	public void setPurchaseAsp(String ASP)
	{
		setString("PurchaseASP", ASP);
	}
	
	public void setBackUpBeforeWipeEnabled(boolean backUpBeforeWipeBool)
	{
		setBooleanPref("BackUpbeforeWipeEnabled", backUpBeforeWipeBool);
	}

	public boolean isDc()
	{
		return getBooleanPref("IsDC", false);
	}
	
	public void setSubscriptionTypes(String subscription_typesString)
	{
		setString("subscription_types", subscription_typesString);
	}
	
	public void setFlag(String flagName,boolean flagValue)
	{
	  setBooleanPref(flagName,flagValue);
	}
	
	public void setForceWipe(boolean forceWipeBool)
	{
	  setBooleanPref("ForceWipe", forceWipeBool);
	}
	
    public boolean isHasPendingAuthsim()
    {
       return getBooleanPref("HAS_PENDING_AUTHSIM", false);
    }
    
    public boolean isHasPendingTrackSimState()
    {
       return getBooleanPref("HAS_PENDING_TRACK_SIM_STATE", false);
    }
    
    public boolean isPendingAuthsimWithFaParam()
    {
       return getBooleanPref("IS_PENDING_AUTHSIM_WITH_FA_PARAM", false);
    }
    

	public boolean isTrackActivatedChangedFromServer()
	{
		return getBooleanPref("IS_TRACK_ACTIVATED_CHANGED_FROM_SERVER", false);
	}

	
	public boolean isNoSimSetting()
	{
		return getBooleanPref("NO_SIM_SETTING", false);
	}

	public String getMlsSuccessUrl()//MLS_SUCCESS_URL
    {
        return getString2("MLS_SUCCESS_URL", "");
    }

	public String getSubscriptionDuration()
    {
      return getString2("SUBSCRIPTION_DURATION", "");
    }
	
	public String getSubscriptionCurrencyAndValue()//SUBSCRIPTION_CURRENCY_AND_VALUE
    {
      return getString2("SUBSCRIPTION_CURRENCY_AND_VALUE", "");
    }

	/**
	 * Defaults to true, so the force-upgrade prompt counts as shown until something stores false.
	 */
	public boolean isShowForceUpgrade()
	{
		return getBooleanPref("SHOW_FORCE_UPGRADE", true);
	}


	/**
	 * -1 means no attempt has been recorded yet, which is distinct from a stored 0.
	 */
	public int getForceUpgradeNotificationAttempt()
	{
		return getIntPref("FORCE_UPGRADE_NOTIFICATION_ATTEMPT", -1);
	}

	
	public String getForceUpgradeDownloadUrl()
	{
		return getString2("FORCE_UPGRADE_DOWNLOAD_URL", "");
	}

	public boolean isForceUpgradeScreen()
	{
		return getBooleanPref("FORCE_UPGRADE_SCREEN", false);
	}

	public int getForceUpgradeDisplayCount()
	{
		return getIntPref("FORCE_UPGRADE_DISPLAY_COUNT", 0);
	}

	public long getSurveyShownTime()
	{
		return getLongPref("survey_shown_time", 0L);
	}

	public String getSurveyLocale()
	{
		return getString2("survey_locale", "");
	}

	
	public boolean isSurveyUpdateScheduled()
	{
		return getBooleanPref("is_survey_update_scheduled", false);
	}

	
	public boolean isForceUpgradeMandatoryScreen()
	{
		return getBooleanPref("FORCE_UPGRADE_MANDATORY_SCREEN", false);
	}

	public String getForceUpgradeVersionName()
	{
		return getString2("FORCE_UPGRADE_VERSION_NAME", "");
	}

	
	public boolean isMonetizationNoAdNotification()
	{
		return getBooleanPref("MONETIZATION_NO_AD_NOTIFICATION", false);
	}

	
	public long getDataMonetizationBatchTriggerInterval()
	{
		return getLongPref("DATA_MONETIZATION_BATCH_TRIGGER_INTERVAL", 0L);
	}

	/**
	 * Read from the default shared preferences rather than the store's own file, with "00:00" when
	 * unset.
	 */
	public String getAutoBackupTime()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("pref_auto_backup_time_key", "00:00");
	}
	
	public long getTrackLocationLastTime()
	{
		return getLongPref("TrackLocationLastTime", 0L);
	}

	
	public long getPtCmdLastTimeDisable()
	{
		return getLongPref("PtCmdLastTimeDisable", 0L);
	}

	public int getPtcmdWrongAttempt()
	{
		return (int)getLongPref("PtcmdWrongAttempt", 0L);
	}

	/**
	 * The date is stored as a string by setInitialBackupDate and parsed back. Any text that does
	 * not parse, such as "abc", gives 0, as does an unset value.
	 */
	public int getInitialBackupDate()
	{
		String str1 = Integer.toString(0);
		String str2 = getString2("InitialBackupDate", str1);
		try {
			int i = Integer.valueOf(str2).intValue();
			return i;
		}catch(Exception e)
		{
			return 0;
		}
	}

	
	public boolean isBackUpBeforeWipeEnabled()
	{
		return getBooleanPref("BackUpbeforeWipeEnabled", false);
	}

	
	public boolean isForceWipe()
	{
		return getBooleanPref("ForceWipe", false);
	}

	
	public long getIncomingWipeDirection()
	{
		// When nothing was stored, this gives the ordinal of LOCAL; callers compare the result
		// with Direction ordinals.
		return getLongPref("IS_INCOMING_WIPE",Command.Direction.LOCAL.ordinal());
	}

	
	public boolean isFactoryReset()
	{
		return getBooleanPref("IS_FACTORY_RESET", false);
	}

	
	public boolean isBackUpCallLogsBeforeWipeEnabled()
	{
		return getBooleanPref("BackUpCallLogsBeforeWipeEnabled", false);
	}

	
	public boolean isBackUpSmsBeforeWipeEnabled()
	{
		return getBooleanPref("BackUpSMSBeforeWipeEnabled", false);
	}

	
	public boolean isBackUpContactsBeforeWipeEnabled()
	{
		return getBooleanPref("BackUpContactsBeforeWipeEnabled", false);
	}

	
	public boolean isBackUpPhotosEnabled()
	{
		return getBooleanPref("BackUpPhotosEnabled", false);
	}

	
	public boolean isBackUpVideosEnabled()
	{
		return getBooleanPref("BackUpVideosEnabled", false);
	}

	
	public boolean isBackUpStorageEnabled()
	{
		return getBooleanPref("BackUpStorageEnabled", false);
	}

	
	public String getPurchaseAsp()
	{
		return getString2("PurchaseASP", "-1");
	}
	
	public String getSubscriptionTypes()
	{
		return getString2("subscription_types", "");
	}
	
	
	/**
	 * -1 means no ringer mode is waiting to be applied; applyRingerMode consumes any other value.
	 */
	public int getRingerMode() {
		return (int)getLongPref("RINGER_MODE", -1L);
	}
	
	public long getRegistrationReminderNotiTriggerTime()
	{
		return getLongPref("RegistrationReminderNotiTriggerTime", 0L);
	}
	
	/**
	 * Adds one to TotalRegistrationReminderNotiCount, which counts from 0 when unset.
	 */
	public void incrementRegistrationReminderNotiCount()
	{
		long l = 1 + getTotalRegistrationReminderNotiCount();
		setLongPref("TotalRegistrationReminderNotiCount", l);
	}
	
	public long getTotalRegistrationReminderNotiCount()
	{
		return getLongPref("TotalRegistrationReminderNotiCount", 0L);
	}
	
	public void recordMasterInterval()
	{
		setLongPref("EventBasedNotificationMasterInterval", System.currentTimeMillis());
	}
	
	public long getEventBasedNotificationMasterInterval()
	{
		return getLongPref("EventBasedNotificationMasterInterval", 0L);
	}
	
	public int getAccountSubscription() {
		return getIntPref("account_subscription", 0);

	}
	
	public LiveData<Boolean> getChangeLiveData() {
		return changeLiveData;
	}
	
	public void setFactoryReset(boolean factoryResetBool) {
		setBooleanPref("IS_FACTORY_RESET", factoryResetBool);
	}
	
	/**
	 * Posts only while an observer is active, so a change made with no active observer is not
	 * delivered later. postValue may be called from any thread, and observers receive it on the
	 * main thread.
	 */
	protected void notifyChanged(){
		if(changeLiveData.hasActiveObservers()){
			changeLiveData.postValue(true);
		}
	}
	
	public void setWrLocation(String location) {
		setString("wr_location", location);
	}
	
	public void setBackUpCallLogsBeforeWipeEnabled(boolean backUpCallLogsBeforeWipeBool)
	{
		setBooleanPref("BackUpCallLogsBeforeWipeEnabled", backUpCallLogsBeforeWipeBool);
	}
	
	/**
	 * Counts the stored block-list rows under the database lock and closes the cursor in finally,
	 * even if the query throws. A null cursor gives 0.
	 */
	public int getStoredCount(){
		int retVal = 0;
		Cursor cursor=null;
		synchronized (StorageDatabase.LOCK) {
			((StateManager)this).storage.open();
		      try
		      {
		        cursor = storage.queryEntries();
		        if (cursor != null)
		          retVal = cursor.getCount();
		        
		      }finally
		      {
		        if (cursor != null)
		        {
		          cursor.close();
		          cursor = null;
		        }
		      } 
		      ((StateManager)this).storage.close();
		}
		return retVal;
	}
	
	public void setWrState(String state) {
		setString("wr_state", state);
	}
	
	public void setBackUpSmsBeforeWipeEnabled(boolean backUpSmsBeforeWipeBool)
	{
		setBooleanPref("BackUpSMSBeforeWipeEnabled", backUpSmsBeforeWipeBool);
	}
	
	/**
	 * Deletes every block-list entry under the lock; this path neither publishes nor notifies.
	 */
	public void clearStore(){
		synchronized (StorageDatabase.LOCK) {
			((StateManager)this).storage.open();
			storage.clearEntries();
			((StateManager)this).storage.close();
		}
	}
	
	/**
	 * Applies a ringer mode saved by setRingerMode through CompatibilityUtils, then resets it to
	 * -1 so it is applied only once.
	 */
	public  void applyRingerMode(Context context)
	{
		int mode = getRingerMode();
		if (Log2.isLoggable("PolicyManager", Log.DEBUG))
			Log2.debug("PolicyManager", "RingerMode from Policy =" + mode);
		if (mode != -1)
		{
			CompatibilityUtils.setRingerMode(context, mode);
			setRingerMode(-1);
		}
	}
	
	  public void setMlsSuccessUrl(String url)
	  {
		  setString("MLS_SUCCESS_URL", url);
	  }

	  public void setBackUpContactsBeforeWipeEnabled(boolean backUpContactsBeforeWipeBool)
	  {
	    setBooleanPref("BackUpContactsBeforeWipeEnabled", backUpContactsBeforeWipeBool);
	  }

	  public void setBackUpPhotosEnabled(boolean BackUpPhotosEnabled)
	  {
	    setBooleanPref("BackUpPhotosEnabled", BackUpPhotosEnabled);
	  }

	  /**
	   * False whenever the EWS component is disabled, whatever the preference holds.
	   */
	  public boolean isAutoBackupEnabled() {
		  boolean bool = false;
		  if (MSSComponentConfig.EWS.isEnabled(context)) {
			  bool = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_auto_backup_enabled_key", false);
		  }
		  return bool;
	  }

	  /**
	   * Unlike the other auto-backup options, this one defaults to true while EWS is enabled.
	   */
	  public boolean isAutoBackupReminderEnabled() {
		  boolean bool = false;
		  if (MSSComponentConfig.EWS.isEnabled(context)) {
			  bool = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_auto_backup_reminder_key", true);
		  }
		  return bool;
	  }
	  
	  /**
	   * Does nothing while EWS is disabled. commit writes synchronously, so the value is on disk
	   * when the call returns.
	   */
	  public void disableAutoBackupReminder() {
		  if (MSSComponentConfig.EWS.isEnabled(context)) {
			  SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		  SharedPreferences.Editor editor = sp.edit();
		  editor.putBoolean("pref_auto_backup_reminder_key", false);
		  editor.commit();
	      }
		}

	  /**
	   * The per-type auto-backup options below do not check EWS; they read the default preferences
	   * directly.
	   */
	  public boolean isAutoBackupSmsEnabled()
	  {
		  return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_auto_backup_sms_key", false);
	  }

	  public boolean isAutoBackupCallLogsEnabled() {
		  SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		  return sp.getBoolean("pref_auto_backup_call_logs_key", false);
	  }

	  
	  public boolean isAutoBackupContactsEnabled() {
		  return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_auto_backup_contacts_key", false);
	  }
	
	  public boolean isAutoBackupNotificationEnabled() {
		  return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_auto_backup_notification_key", true);
	  }
	  
	  public void setInitialBackupDate(int initialBackupDate)
	  {
		  // Stored as a decimal string, the form getInitialBackupDate parses.
		  setString("InitialBackupDate", Integer.toString(initialBackupDate));
	  }
	
	  public void setRingerMode(int RingerMode)
	  {
	    setLongPref("RINGER_MODE", RingerMode);
	  }

    public void setAccountSubscription(int subscription) {
        setIntPref("account_subscription", subscription);
    }
    
	public void setForceUpgradeNotificationAttempt(int forceUpgradeNotificationAttempt) {
		setIntPref("FORCE_UPGRADE_NOTIFICATION_ATTEMPT", forceUpgradeNotificationAttempt);
	}
	
	public void setTrackLocationLastTime(long trackLocationLastTime)
	{
		setLongPref("TrackLocationLastTime", trackLocationLastTime);
	}

	  public void setForceUpgradeDisplayCount(int forceUpgradeDisplayCount)
	  {
	    setIntPref("FORCE_UPGRADE_DISPLAY_COUNT", forceUpgradeDisplayCount);
	  }

	  public void setPtCmdLastTimeDisable(long ptCmdLastTimeDisable)
	  {
	    setLongPref("PtCmdLastTimeDisable", ptCmdLastTimeDisable);
	  }

	  public void setRegistrationReminderNotiTriggerTime(long registrationReminderNotiTriggerTime)
	  {
	    setLongPref("RegistrationReminderNotiTriggerTime", registrationReminderNotiTriggerTime);
	  }

	  public void setSurveyShownTime(long surveyShownTime)
	  {
	    setLongPref("survey_shown_time", surveyShownTime);
	  }

	  public void setDataMonetizationBatchTriggerInterval(long triggerInterval)
	  {
	    setLongPref("DATA_MONETIZATION_BATCH_TRIGGER_INTERVAL", triggerInterval);
	  }

	// ---- lock state of the anti-theft commands

	/** The protection runs once the device is activated. */
	public boolean isProtectionEnabled() {
		return isActivated();
	}

	/** The wire form of the lock command in force, applied again when the app starts; "" when none. */
	public String getStoredLockCommand() {
		return getString2("StoredLockCommand", "");
	}

	public void setStoredLockCommand(String command) {
		setString("StoredLockCommand", command);
	}

	/** The lock screen's message; {0} stands for the numbers to call. */
	public String getLockMessage() {
		return getString2("LockMessage", context.getString(com.zenrivio.resources.R.string.ws_def_lock_msg));
	}

	/** When the last auto backup ran; 0 when none has run. */
	public long getAutoBackupLastTime() {
		return getLongPref("AutoBackupLastTime", 0L);
	}

	public void setAutoBackupLastTime(long time) {
		setLongPref("AutoBackupLastTime", time);
	}

	/** The device was provisioned (it has a provisioning id of its provider). */
	public boolean isProvisioned() {
		return getBooleanPref("isProvisioned", false);
	}

	// ---- set on an upgrade (WSConfigManager)

	/** The stored values are read again with the current encryption key. */
	public void refreshConfig() {
		initEncryptionKey();
	}

	/** Tells the update reminder that a client update was asked for (it listens to this flag). */
	public void setCLUUpdateState(boolean updated) {
		setBooleanPref("CLUUpdatedFlag", updated);
	}

	public void setDisconnectClient(boolean disconnect) {
		setBooleanPref("DisconnectClient", disconnect);
	}

	public void setLegacyFlag(boolean legacy) {
		setBooleanPref("LegacyActivated", legacy);
	}

	public void setMasterPin(String pin) {
		setEncryptedPref("MASTER_PIN", pin);
	}

	/** The device account that the user's data is kept under. */
	public void addAccount(String account) {
		setString("DeviceAccount", account);
	}

	/** Where the law restricts tracking others, the buddies (who get the device's reports) are removed. */
	public void applyLegalRestriction() {
		synchronized (StorageDatabase.LOCK) {
			storage.open();
			storage.clearEntries();
			storage.close();
		}
		notifyChanged();
	}

	/** The subscription period the activation server gave (silent activation). */
	public void setSubscriptionPeriod(long start, long end, boolean notify) {
		setLongPref("SubscriptionStartTime", start);
		setLongPref("SubscriptionExpiryTime", end);
		if (notify) {
			notifyChanged();
		}
	}

	// ---- backups (BaseBackup)

	/** 0 never set up, 1 set up, 2 a backup pending, 3 backed up. */
	public int getBackupSettingState() {
		return (int) getLongPref("BackupSettingState", 0L);
	}

	public void setBackupSettingState(int state) {
		setLongPref("BackupSettingState", state);
	}

	public long getLastContactsBackupTime() {
		return getLongPref("LastContactsBackupTime", 0L);
	}

	public void setLastContactsBackupTime(long time) {
		setLongPref("LastContactsBackupTime", time);
	}

	public long getLastSmsBackupTime() {
		return getLongPref("LastSmsBackupTime", 0L);
	}

	public void setLastSmsBackupTime(long time) {
		setLongPref("LastSmsBackupTime", time);
	}

	public long getLastCallLogsBackupTime() {
		return getLongPref("LastCallLogsBackupTime", 0L);
	}

	public void setLastCallLogsBackupTime(long time) {
		setLongPref("LastCallLogsBackupTime", time);
	}

	/** When an unknown SIM was put in (0 when none): data from after it is not backed up where the law restricts it. */
	public long getUnsafeSimInsertedTime() {
		return getLongPref("UnsafeSimInsertedTime", 0L);
	}

	/** The name the user's account is shown by: its e-mail address. */
	public String getDisplayName() {
		return getUserEmail();
	}

	/** Whether the survey is turned off: its screen then neither starts nor declines it. */
	public boolean isSurveyDisabled() {
		return getBooleanPref("survey_disabled", false);
	}

	/** When the survey was accepted (0 when never): the survey screen reports the days since. */
	public long getSurveyAcceptedTime() {
		return getLongPref("survey_accepted_time", 0L);
	}

	// ---- the lock screen (LockPhoneService)

	/** The device is locked while a lock command is in force. */
	public boolean isDeviceLocked() {
		return getStoredLockCommand().length() > 0;
	}

	/** Whether the alarm sounds with a lock that comes without a command (the lock on restart). */
	public boolean isAlarmEnabled() {
		return getBooleanPref("AlarmEnabled", false);
	}

	/** When the alarm of the lock in force first sounded; 0 when none. */
	public long getLockTime() {
		return getLongPref("LockTime", 0L);
	}

	public void setLockTime(long time) {
		setLongPref("LockTime", time);
	}

	/** "1" while the device is being looked for (a find-device lock), else "0". */
	public String getFindDeviceStatus() {
		return getString2("FindDeviceStatus", "0");
	}

	public void setFindDeviceStatus(String status) {
		setString("FindDeviceStatus", status);
	}

	/** The title of the lock screen's dialogs: the app's name. */
	public String getDefaultTitle() {
		return getApplicationName();
	}

	// ---- the safe SIM cards: the SIM cards the owner has unlocked the device with

	public boolean isSafeSimCheckDisabled() {
		return getBooleanPref("SafeSimCheckDisabled", false);
	}

	/**
	 * Matches a whole comma-separated entry exactly. With "A,B" stored, "B" matches but "A,B" and
	 * "b" do not.
	 */
	public boolean isSafeSim(String simId) {
		return java.util.Arrays.asList(getString2("SafeSims", "").split(",")).contains(simId);
	}

	public boolean hasSafeSims() {
		return getString2("SafeSims", "").length() > 0;
	}

	/**
	 * Appends only ids that are not already listed, and omits the leading comma for the first one.
	 * For example, "" becomes "C", and "A,B" becomes "A,B,C".
	 */
	public void addSafeSim(String simId) {
		if (!isSafeSim(simId)) {
			String sims = getString2("SafeSims", "");
			setString("SafeSims", sims.length() == 0 ? simId : sims + "," + simId);
		}
	}

	public void setNewSimAdded(boolean added) {
		setBooleanPref("NewSimAdded", added);
	}

	// ---- the update reminder (UpdateReminder)

	/** Set once the client was updated (or its update asked for); the update reminder then stays away. */
	public boolean isCluUpdatedFlag() {
		return getBooleanPref("CLUUpdatedFlag", false);
	}

	/** Where the update is got: the app's page in the app store unless the server gave another. */
	public String getCluUpdatedUrl() {
		// Without a stored URL, this builds a store link from this app's package name.
		return getString2("CLUUpdatedUrl", "market://details?id=" + context.getPackageName());
	}

	// ---- the anti-theft component's start (WSComponent)

	/** The SIM check found a SIM card other than the owner's (an unsafe SIM state above 0; -1 once cleared). */
	public boolean isSimNotMatch() {
		return getIntPref("UnsafeSimState", 0) > 0;
	}

	/** The user turned on location tracking (the device's location is kept while it runs). */
	public boolean isTrackingEnabled() {
		return getBooleanPref("TrackingEnabled", false);
	}

	/** A lock is in force that the lock screen must show again (a lock command is stored). */
	public boolean isLockPending() {
		return isDeviceLocked();
	}

	/** Unlocked, the stored lock command is dropped; notify tells the observers of the change. */
	public void setLockState(boolean locked, boolean notify) {
		// Locking stores nothing here: the device counts as locked only once setStoredLockCommand
		// has saved a non-empty command. Unlocking clears that command.
		if (!locked) {
			setStoredLockCommand("");
		}
		if (notify) {
			notifyChanged();
		}
	}

	// ---- the SMS options (UserSmsSyncManager)

	/** Whether the auth SIM command must say the phone number is missing: none is stored for this device. */
	public boolean getAuthSimNumber() {
		return android.text.TextUtils.isEmpty(getHeaderEnrMsisdn());
	}

	/** The user allowed the app to send texts (the SMS options tell the server "smsc"). */
	public boolean isSmsApprovedByUser() {
		return getBooleanPref("sms_approved_by_user", false);
	}

	// ---- the install referrer's branding, applied once (DynamicBrandingInitializeTaskFragment)

	/** True once the referrer's branding stored the device mode. */
	public boolean isBrandingInitialized() {
		return getBooleanPref("BrandingInitialized", false);
	}

	public void setTabletMode() {
		// Tablet mode is set through StateManager's setTablet, while phone mode below writes
		// is_tablet false directly. Both then mark the branding as applied.
		setTablet();
		setBooleanPref("BrandingInitialized", true);
	}

	public void setPhoneMode() {
		setBooleanPref("is_tablet", false);
		setBooleanPref("BrandingInitialized", true);
	}

	public void setReferrerIid(String iid) {
		setString("ReferrerIid", iid);
	}

	/** The subscription key is still to be entered while none is stored. */
	public boolean isSubKeyEntryRequired() {
		return android.text.TextUtils.isEmpty(getProductKey());
	}
}
