/*
 * Preference storage named "asf.storage". On upgrade it copies three legacy switches from the
 * "legacy.config_manager" storage into their new keys, then runs the base upgrade.
 */
package com.zenrivio.asf.storage;

import android.content.Context;

import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.PreferenceSettings;
import com.zenrivio.android.settings.StorageManagerDelegate;

public class AsfConfigStorage extends PreferenceSettings {

	public AsfConfigStorage( Context context ) {
		super( context, "asf.storage" );
	}

	/**
	 * A key is copied only when it is absent here and present in the legacy storage, so existing
	 * values are never overwritten and a second run changes nothing. When no legacy storage
	 * exists, an empty edit is still committed.
	 */
	private void migrateLegacySettings() {
		EditableStorage.Editor edit = this.getEditor();
	
		StorageManagerDelegate mgr = new StorageManagerDelegate( this.getContext() );
		
		EditableStorage ag = (EditableStorage) mgr.getStorage( "legacy.config_manager" );
		if( null != ag ) {
			if (!this.contains( "asf_enabled" ) && ag.contains( "ASF_ENABLED" ) ) {
				edit.putBoolean( "asf_enabled", ag.getBoolean( "ASF_ENABLED", true ) );
			}

			if (!this.contains( "asf_oas_file_enabled" ) && ag.contains( "ASF_FILE_SCAN_ENABLED" ) ) {
				edit.putBoolean( "asf_oas_file_enabled", ag.getBoolean( "ASF_FILE_SCAN_ENABLED", true ) );
			}

			if (!this.contains( "asf_preinstall_scan_enabled" ) && ag.contains( "ASF_PACKAGE_SCAN_ENABLED" ) ) {
				edit.putBoolean( "asf_preinstall_scan_enabled", ag.getBoolean( "ASF_PACKAGE_SCAN_ENABLED", true ) );
			}
		}

		edit.commit();
	}

	@Override
	public void upgrade( int oldVersion, int newVersion ) {
		// The migration is committed before the base upgrade is called.
		this.migrateLegacySettings();

		// here we upgrade
		super.upgrade( oldVersion, newVersion );
	}
}
