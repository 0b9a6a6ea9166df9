/*
 * Connects storage cleaning to the component and license framework. initialize registers the
 * component, builds the shared CleanManager, then applies the current license state. Each license
 * change turns the app-usage manager on or off and keeps a stored enable time in step with it.
 * reset reinitializes the sc.cfg settings storage when that storage is editable.
 */
package com.zenrivio.sc;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.component.Component;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.Storage;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.license.ComponentRestorable;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.sc.storage.ScStorage;

public class SCComponent implements Component, ComponentRestorable
{
	private Context appContext;

	/**
	 * Writes the current time only when the stored value is -1 (absent or cleared), so the first
	 * enable time survives repeated license checks.
	 */
	private void recordEnableTime() {
		long ts = new ScStorage(appContext).getLong(CleanManager.PREF_SC_APP_MANAGER_LICENSE_TIME, -1L);
		if (ts == -1L) {
			ts = System.currentTimeMillis();
			new ScStorage(appContext).getEditor()
					.putLong(CleanManager.PREF_SC_APP_MANAGER_LICENSE_TIME, ts).commit();
		}
	}

	/**
	 * Storing -1 marks the feature as off, so the next enable records a fresh time.
	 */
	private void clearEnableTime() {
		new ScStorage(appContext).getEditor()
				.putLong(CleanManager.PREF_SC_APP_MANAGER_LICENSE_TIME, -1L).commit();
	}

	public SCComponent(Context context, AttributeSet attrs) {
		appContext = context.getApplicationContext();
	}

	public String getName() {
		return "sc";
	}

	public void initialize() {
		Log2.debug("SCComponent", "initialize");
		ComponentRegistrar registrar = new ComponentRegistrar(appContext);
		registrar.register(this);
		
		//init CleanManager
		CleanManager cm = CleanManager.getInstance(appContext);

		// Runs the same path as a later license change, so startup and license updates leave the
		// same state.
		onLicenseChanged();
	}

	public void onLicenseChanged() {
		Log2.debug("SCComponent", "onLicenseChanged");
		ComponentRegistrar registrar = new ComponentRegistrar(appContext);
		if (registrar.isFeatureEnabled(appContext.getString(ResourceIds.StringRes.feature_sc))) {
			recordEnableTime();
			CleanManager cm = CleanManager.getInstance(appContext);
			cm.getAppCleaner().enable();
		} else {
			clearEnableTime();
			CleanManager cm = CleanManager.getInstance(appContext);
			cm.getAppCleaner().disable();
		}

	}
	 

	public void onLowMemory() {
	}

	public void reset() {
		StorageManagerDelegate storageDelegate = new StorageManagerDelegate(appContext);
		Storage storage = storageDelegate.getStorage("sc.cfg");
		if(storage instanceof EditableStorage)
			((EditableStorage)storage).initialize();
	}
}
