/*
 * Exposes the Wi-Fi protection switch as a storage with the single key "WiFiprotection" and no
 * values of its own. Reads of that key come from the component flag and the user choice held by
 * StateManager, and every other key or type returns the caller's default. Writes collect in an
 * Editor and take effect only on commit, which updates StateManager, sends a local broadcast and
 * notifies listeners of the changed key.
 */
package com.zenrivio.wifi.storage;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrivio.android.settings.BaseSettings;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.StateManager;

import java.util.ArrayList;
import java.util.Set;

/**
 * wifi settings storage for wifi protection settings
 *
 */
public class WiFiSettingsStorage extends BaseSettings {
    
    private final Context appContext;
    
    /**
     * @param name The name of the storage.
     */
    public WiFiSettingsStorage(Context context, String name) {
        super(context, name);
        appContext = context.getApplicationContext();
    }

    @Override
    public EditableStorage.Editor getEditor() {
        return new Editor();
    }

    @Override
    public boolean contains(String key) {
        // Only the protection key is reported as present, whatever has been written; a null key
        // throws NullPointerException.
        return key.equals("WiFiprotection");
    }

    @Override
    public String getString(String key, String defaultValue) {
        return defaultValue;
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return defaultValue;
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return defaultValue;
    }

    @Override
    public float getFloat2(String key, float defaultValue) {
        return defaultValue;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        if(key.equals("WiFiprotection")){
            return isProtectionEnabled();
        }
        return defaultValue;
    }
    
    /**
     * True only when the component flag is on and the user has selected protection; with the flag
     * off the stored user choice is not consulted and false is returned.
     */
    private boolean isProtectionEnabled() {
        if(MSSComponentConfig.EWiFiProtection.isEnabled(appContext.getApplicationContext())){
            return StateManager.getInstance(appContext.getApplicationContext()).isUserSelectedWifiProtectionOn();
        }
        return false;
    }
    
    /**
     * Apart from putBoolean on the protection key, every write, clear and remove is ignored; the
     * pending value stays null until that key is put, which is how commit tells whether anything
     * changed.
     */
    private class Editor implements EditableStorage.Editor {
        
        private Boolean protectionEnabled ;

        @Override
        public EditableStorage.Editor clear() {
            return this;
        }

        @Override
        public EditableStorage.Editor remove(String key) {
            return this;
        }

        @Override
        public EditableStorage.Editor putString(String key, String value) {
            return this;
        }

        @Override
        public EditableStorage.Editor putStringSet(String key, Set<String> values) {
            return this;
        }

        @Override
        public EditableStorage.Editor putInt(String key, int value) {
            return this;
        }

        @Override
        public EditableStorage.Editor putLong(String key, long value) {
            return this;
        }

        @Override
        public EditableStorage.Editor putFloat(String key, float value) {
            return this;
        }

        @Override
        public EditableStorage.Editor putBoolean(String key, boolean value) {
            if(key.equals("WiFiprotection")){
                protectionEnabled = value;
            }
            return this;
        }

        @Override
        public boolean commit() {
            // At most one key is ever added; a null pending value means commit notifies nobody and
            // still returns true.
            final ArrayList<String> changedKeys = new ArrayList<String>(2);
            if(null != protectionEnabled){
                changedKeys.add("WiFiprotection");
                broadcastProtectionChange(protectionEnabled);
                // Turning protection off also clears StateManager's Wi-Fi choice list, and this
                // runs even when the component flag is off and the broadcast was skipped.
                if(!protectionEnabled) {
                    StateManager stateManager = StateManager.getInstance(appContext);
                    stateManager.clearWifiChoiceList();
                }
            }

            if(!changedKeys.isEmpty()){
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
            return WiFiSettingsStorage.this;
        }

    }

  /**
   * With the component flag off nothing is stored or sent. Otherwise the user choice is saved in
   * StateManager before the "WIFI_PROTECTION_USER_SETTINGS" intent, carrying the new value as
   * "Action_Value", goes to local receivers, so a receiver that reads StateManager already sees
   * the new value.
   */
  private void broadcastProtectionChange(boolean value) {
      if (MSSComponentConfig.EWiFiProtection.isEnabled(appContext
              .getApplicationContext())) {
          final StateManager stateManager = StateManager.getInstance(appContext
                  .getApplicationContext());
          stateManager.setUserSelectedWifiProtectionOn(value);
          Intent intent = new Intent("WIFI_PROTECTION_USER_SETTINGS")
                  .putExtra("Action_Value", value);
          LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
      }
  }
}
