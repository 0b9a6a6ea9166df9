/*
 * Exposes three boolean settings ("protection", "toast", "accesibility_enabled") that are read
 * live from the SAComponent config, the license manager and MMSAccessibilityManager rather than
 * from stored preferences. Reads go through getBoolean, which sends each key to its own reader.
 * Writes go through the editor returned by getEditor: it buffers the boolean values and only
 * pushes them to SAComponent on commit, then notifies listeners of the keys that were set. Int,
 * long, float and string getters return the caller's default, and the matching editor puts are
 * ignored.
 */
package com.zenrivio.android.mmssuite;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.settings.BaseSettings;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.monitor.MMSAccessibilityManager;
import com.zenrivio.resources.ResourceIds;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Site Advisor specific settings reader/writer
 */
public class SaSettings extends BaseSettings {
	/**
	 * Holds the application context, so this instance never keeps the passed context (for example
	 * an Activity) itself.
	 */
	private final Context appContext;

	public SaSettings(Context context, String name) {
		super(context, name);
		this.appContext = context.getApplicationContext();
	}

	/**
	 * Enabling also refreshes the Site Advisor state, and disabling also stops it. Any Throwable
	 * is caught and logged at WARN only, so commit still returns true after a failed change.
	 */
	private void setBrowserProtection(boolean istrue) {
		try {
			if (istrue) {
				SAComponent.getSaConfig(appContext).enableProtection();
				SAComponent.refreshSiteAdvisorState(appContext);
			} else {
				SAComponent.getSaConfig(appContext).disableProtection();
				SAComponent.stopSiteAdvisor(appContext);
			}
		} catch (Throwable e) {
			if (Log2.isLoggable("SASettings", Log.WARN)) {
				Log2.warn("SASettings", "enableBrowserProtection(" + Boolean.toString(istrue) + ")", e);
			}
		}
	}

	private void setBrowserToastNotification(boolean istrue) {
		try {
			if (istrue) {
				SAComponent.getSaConfig(appContext).enableToastNotification();
			} else {
				SAComponent.getSaConfig(appContext).disableToastNotification();
			}
		} catch (Throwable e) {
			if (Log2.isLoggable("SASettings", Log.WARN)) {
				Log2.warn("SASettings", "enableBrowserToastNotification(" + Boolean.toString(istrue) + ")", e);
			}
		}
	}

	/**
	 * Returns true only when the license enables the SA feature and the config reports protection
	 * on. An unlicensed feature, or any Throwable from either check, yields false.
	 */
	private boolean isProtectionEnabled2() {
		boolean isTrue = false;
		
		try {
			LicenseManager licenseManager = new LicenseManager(appContext);
			if (licenseManager.isFeatureEnabled(appContext.getString(ResourceIds.StringRes.feature_sa))) {
				isTrue = SAComponent.getSaConfig(appContext).isProtectionEnabled();
			}
		} catch (Throwable e) {
			Log2.warn("SASettings", "isProtectionEnabled()", e);
		}
		
		return isTrue;
	}

	/**
	 * Any Throwable while reading the config yields false.
	 */
	private boolean isBrowserToastNotificationEnabled() {
		boolean isTrue = false;
		
		try {
			isTrue = SAComponent.getSaConfig(appContext).isToastNotificationEnabled();
		} catch (Throwable e) {
			Log2.warn("SASettings", "isBrowserToastNotificationEnabled()", e);
		}
		
		return isTrue;
	}

	private void setAccessibility(boolean enabled) {
		if(Log2.isLoggable("SASettings", Log.DEBUG)) {
			Log2.warn("SASettings","enableAccessibility enable = "+enabled);
		}
	}
	
	/**
	 * Uses getContext() from BaseSettings, not the stored application context.
	 */
	private boolean isAccessibilityEnabled() {
		
		return MMSAccessibilityManager.getInstance(getContext()).isEnabled();
	}
	
	@Override
	public Editor getEditor() {
		return new SaSettingsEditor();
	}

	/**
	 * A null key throws NullPointerException from key.equals.
	 */
	@Override
	public boolean contains(String key) {
		boolean isValid = false;
		
		isValid |= key.equals("protection");
		isValid |= key.equals("toast");
		isValid |= key.equals("accesibility_enabled");
		
		return isValid;
	}
	
	/**
	 * Keys other than the three known ones return def_value. For the known keys def_value is never
	 * used, even when the reader fails, because the readers fall back to false.
	 */
	@Override
	public boolean getBoolean(String key, boolean def_value) {
		boolean value = def_value;
		
		if (key.equals("protection")) {
			value = isProtectionEnabled2();
		} else if (key.equals("toast")) {
			value = isBrowserToastNotificationEnabled();
		} else if (key.equals("accesibility_enabled")) {
			value = isAccessibilityEnabled();
		}
		
		return value;
	}

	/**
	 * No int, long, float or string settings exist here, so these getters always hand back the
	 * default.
	 */
	@Override
	public int getInt2(String key, int def_value) {
		return def_value;
	}

	@Override
	public long getLong3(String key, long def_value) {
		return def_value;
	}

	@Override
	public float getFloat2(String key, float def_value) {
		return def_value;
	}
	
	@Override
	public String getString(String key, String def_value) {
		return def_value;
	}

	/**
	 * A null Boolean field means the key was not put in this edit, which is how commit tells set
	 * keys from untouched ones.
	 */
	private class SaSettingsEditor implements Editor {
		private Boolean protectionValue;
		private Boolean toastValue;
		private Boolean accessibilityValue;
		
		@Override
		public Editor putBoolean(String key, boolean value) {
			if (key.equals("protection")) {
				this.protectionValue = value;
			} else if (key.equals("toast")) {
				this.toastValue = value;
			} else if (key.equals("accesibility_enabled")) {
				this.accessibilityValue = value;
			}
			
			return this;
		}

		/**
		 * These puts, remove and clear have no effect and only return this for chaining.
		 */
		@Override
		public Editor putInt(String key, int value) {
			return this;
		}

		@Override
		public Editor putLong(String key, long value) {
			return this;
		}

		@Override
		public Editor putFloat(String key, float value) {
			return this;
		}
		
		@Override
		public Editor putString(String key, String value) {
			return this;
		}
		
		@Override
		public Editor remove(String key) {
			return this;
		}

		@Override
		public Editor putStringSet(String key, Set<String> values) {
			return this;
		}

		@Override
		public Editor clear() {
			return this;
		}
		
		/**
		 * Applies the buffered values in a fixed order: protection, then toast, then
		 * accessibility. Example: only putBoolean("protection", false) →
		 * setBrowserProtection(false) disables and stops Site Advisor, and listeners get
		 * ["protection"]. When nothing was put, no notification is sent. The buffered fields are
		 * not cleared, so committing the same editor again re-applies them.
		 */
		@Override
		public boolean commit() {
			List<String> changedKeys = new ArrayList<String>(2);
			
			if (this.protectionValue != null) {
				changedKeys.add("protection");
				setBrowserProtection(protectionValue.booleanValue());
			}

			if (this.toastValue != null) {
				changedKeys.add("toast");
				setBrowserToastNotification(toastValue.booleanValue());
			}
			
			if (this.accessibilityValue != null) {
				changedKeys.add("accesibility_enabled");
				setAccessibility(accessibilityValue.booleanValue());
			}
			
			if (!changedKeys.isEmpty()) {
				notifyKeysChanged(changedKeys);
			}
			
			return true;
		}

		@Override
		public void apply() {
			commit();
		}

		@Override
		public EditableStorage getStorage() {
			return SaSettings.this;
		}
	}
}
