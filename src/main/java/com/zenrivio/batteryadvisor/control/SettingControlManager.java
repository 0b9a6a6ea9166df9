package com.zenrivio.batteryadvisor.control;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.zenrivio.batteryadvisor.device.DeviceState;
import com.zenrivio.batteryadvisor.device.DeviceStateListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The controls of the device settings that use battery. Switches take a Boolean, the screen
 * timeout milliseconds and the brightness 0 to 255, as Integers.
 */
public class SettingControlManager {
    public abstract static class Control {
        public final String key;
        private final CopyOnWriteArrayList<DeviceStateListener> listeners = new CopyOnWriteArrayList<DeviceStateListener>();

        protected Control(String key) {
            this.key = key;
        }

        /** The current value, or null when it cannot be read. */
        public abstract Object get();

        protected abstract boolean set(Object value);

        /** Sets the value; false when the device refuses it. */
        public boolean apply(Object value) {
            boolean done;
            try {
                done = value != null && set(value);
            } catch (SecurityException e) {
                done = false;
            }
            if (done) {
                for (DeviceStateListener l : listeners) {
                    l.onDeviceStateChanged(new DeviceState(key, value));
                }
            }
            return done;
        }

        public void addListener(DeviceStateListener l) {
            listeners.addIfAbsent(l);
        }

        public void removeListener(DeviceStateListener l) {
            listeners.remove(l);
        }
    }

    private static class SystemSetting extends Control {
        private final ContentResolver resolver;
        private final String name;

        SystemSetting(String key, ContentResolver resolver, String name) {
            super(key);
            this.resolver = resolver;
            this.name = name;
        }

        @Override
        public Object get() {
            int v = Settings.System.getInt(resolver, name, -1);
            return v < 0 ? null : (Object) v;
        }

        @Override
        protected boolean set(Object value) {
            int v = value instanceof Boolean ? ((Boolean) value ? 1 : 0) : (Integer) value;
            if (Settings.System.SCREEN_BRIGHTNESS.equals(name)) {
                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
            return Settings.System.putInt(resolver, name, v);
        }
    }

    private static SettingControlManager instance;
    private final Context context;
    private final Map<String, Control> controls = new HashMap<String, Control>();

    private SettingControlManager(final Context context) {
        this.context = context.getApplicationContext();
        ContentResolver resolver = context.getContentResolver();
        final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        add(new Control("bt") {
            public Object get() {
                BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
                return bt == null ? null : (Object) bt.isEnabled();
            }

            protected boolean set(Object value) {
                BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
                return bt != null && ((Boolean) value ? bt.enable() : bt.disable());
            }
        });
        add(new Control("wifi") {
            public Object get() {
                return wifi.isWifiEnabled();
            }

            protected boolean set(Object value) {
                return wifi.setWifiEnabled((Boolean) value);
            }
        });
        add(new Control("sync") {
            public Object get() {
                return ContentResolver.getMasterSyncAutomatically();
            }

            protected boolean set(Object value) {
                ContentResolver.setMasterSyncAutomatically((Boolean) value);
                return true;
            }
        });
        // Apps cannot switch mobile data: this item is always skipped.
        add(new Control("data") {
            public Object get() {
                return null;
            }

            protected boolean set(Object value) {
                return false;
            }
        });
        add(new SystemSetting("vibrate", resolver, Settings.System.VIBRATE_WHEN_RINGING));
        add(new SystemSetting("timeout", resolver, Settings.System.SCREEN_OFF_TIMEOUT));
        add(new SystemSetting("brightness", resolver, Settings.System.SCREEN_BRIGHTNESS));
    }

    private void add(Control control) {
        controls.put(control.key, control);
    }

    public static synchronized SettingControlManager getInstance(Context context) {
        // One instance per application: a new application (a new test) gets its own.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new SettingControlManager(context.getApplicationContext());
        }
        return instance;
    }

    public Control getControl(String key) {
        return controls.get(key);
    }
}
