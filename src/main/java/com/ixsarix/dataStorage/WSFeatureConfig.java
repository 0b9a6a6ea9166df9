/*
 * An enum of licensable features, each holding one bit of a feature mask, some with extra device
 * conditions. A feature is on only when the EWS component is enabled, its bit is set in
 * ConfigManager's mask (current, persisted or per-slot), and every attached ContextCondition
 * holds. shouldDisable instead checks the allowed mask.
 */
package com.ixsarix.dataStorage;

import android.content.Context;

import com.zenrivio.utils.ContextCondition;
import com.zenrivio.utils.SdkVersionCheck;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.FeatureGate;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.ixsarix.utils.MugshotSupport;

public enum WSFeatureConfig implements FeatureGate
{
	// 1 - 10
	ELock_Device(0x1L),
	EMugshot(0x2L, MugshotSupport.getCondition()),
	ELock_Sim(0x4L),
	ETrack_SIM(0x8L),
	ETrack_BuddyNotification(0x10L),
	ETrack_Location(0x20L),
	EWipe_PIM(0x40L),
	EWipe_Email(0x80L),
	EBackup_Contacts(0x100L),
	EBackup_Calendar(0x200L),
	// 11 - 20	
	EBackup_Sms(0x400L),
	EBackup_CallLogs(0x800L),
	EFound_Device(0x1000L),
	EBackup_Videos(0x2000L),
	ERestore_Contacts(0x4000L),
	ERestore_Calendar(0x8000L),
	ERestore_Sms(0x10000L, SdkVersionCheck.getChecker(19, true)),
	ERestore_CallLogs(0x20000L),
	ERestore_Photos(0x40000L),
	ERestore_Videos(0x80000L),
	// 21 - 28	
	ESystem_PlainTextCommands(0x100000L),
	EMainMenu_SecurePhone(0x200000L),
	EMainMenu_Tracking(0x400000L),
	EMainMenu_BackupData(0x800000L),
	EMainMenu_UploadMedia(0x1000000L),
	EMainMenu_Restore(0x2000000L),
	EOnDeviceTransation(0x4000000L),
	/**
	 * Its value is 0, so isEnabledIn is true for any mask, and the result depends only on EWS and
	 * restrictions.
	 */
	EEnabled(0L);
	
	private long lEnumVal = 0;
	/**
	 * Null for features built without conditions; only EMugshot and ERestore_Sms have any.
	 */
	private ContextCondition[] mRestrictions = null;
	
	private WSFeatureConfig(long lEnumVal) {
		this.lEnumVal = lEnumVal;
	}
	
	private WSFeatureConfig(long lEnumVal, ContextCondition... restrictions) {
		this.lEnumVal = lEnumVal;
		mRestrictions = restrictions;
	}
	
	/**
	 * Stops at the first condition that fails and returns false. No conditions, or all of them
	 * holding, gives true.
	 */
	private boolean isRestrictionSatisfied(Context context) {
		boolean retVal = false;
		if (mRestrictions != null) {
			for (ContextCondition condition : mRestrictions) {
				if (!condition.isEnabled(context)) {
					return retVal;
				}
			}
		}
		return true;
	}
	
	/**
	 * Tests whether all of this feature's bits are set. With mask 0x5, ELock_Device (0x1) is true
	 * and EMugshot (0x2) is false.
	 */
	public boolean isEnabledIn(long multiEnumVal) {
		return (lEnumVal & multiEnumVal) == lEnumVal;
	}
	
	@Override
	public boolean isEnabled(Context context) {
		return (MSSComponentConfig.EWS.isEnabled(context)) 
		&& isEnabledIn(ConfigManager.getInstance(context).getFeatureMask())
		&& isRestrictionSatisfied(context);
	}
	
    /**
     * Checks the EWS component at that slot and the slot's own mask; the ContextCondition
     * restrictions are not consulted here.
     */
    public boolean isEnabledForSlot (Context context, int slot) {
        boolean retVal = false;
        if (MSSComponentConfig.EWS.isEnabledAt(context, slot)) {
            retVal = isEnabledIn(ConfigManager.getInstance(context).getSlotFeatureMask(slot));
        }
        return retVal;
    }
	
	@Override
	public boolean isEnabledPersisted(Context context) {
		return (MSSComponentConfig.EWS.isEnabledPersisted(context)) 
		&& isEnabledIn(ConfigManager.getInstance(context).getPersistedFeatureMask())
		&& isRestrictionSatisfied(context);
	}
	
    @Override
    public boolean shouldDisable(Context context)
    {
        // True when EWS says to disable, or when this feature's bit is missing from the allowed
        // mask.
        return MSSComponentConfig.EWS.shouldDisable(context) || ((ConfigManager.getInstance(context).getAllowedFeatureMask() & lEnumVal) != lEnumVal);
    }

	/** The device meets the feature's conditions, whatever the licence. */
	public boolean isAvailable(Context context) {
		return isRestrictionSatisfied(context);
	}
}
