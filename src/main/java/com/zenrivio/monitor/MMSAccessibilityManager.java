package com.zenrivio.monitor;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.zenrivio.android.collect.ItemStore;
import com.zenrivio.android.collect.ListItemStore;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.monitor.MMSAccessibilityService.AccessibilityListener;

/**
 * Process-wide singleton that forwards MMSAccessibilityService callbacks to its own listeners and
 * reads or writes the secure settings that turn that service on.
 */
public final class MMSAccessibilityManager {
    private Context appContext;
    private static volatile MMSAccessibilityManager instance;
    private final ItemStore<AccessibilityListener> listeners = new ListItemStore<AccessibilityListener>();
    private MMSAccessibilityService.AccessibilityListener eventListener;
    private String serviceComponent;
    private TextUtils.SimpleStringSplitter splitter;

    private MMSAccessibilityManager(Context context) {
        appContext = context.getApplicationContext();
        splitter = new TextUtils.SimpleStringSplitter(':');

        StringBuilder nameBuilder = new StringBuilder();
        // Built as "<package>/<fully qualified service class>", the same form isEnabled matches
        // against each colon-separated entry of ENABLED_ACCESSIBILITY_SERVICES.
        nameBuilder.append(appContext.getPackageName()).append("/").append(MMSAccessibilityService.class.getName());
        serviceComponent = nameBuilder.toString();

        // One forwarding listener is registered with the service for the lifetime of the
        // singleton. All fan-out to callers happens through the listeners store.
        eventListener = new AccessibilityListener() {
            @Override
            public void onAccessibilityEventReceived(
                    AccessibilityEvent event) {
                if (Log2.isLoggable("MMSAccessibilityManager", Log.DEBUG)) {
                    Log2.debug("MMSAccessibilityManager",
                            "onAccessibilityEventReceived: "
                                    + event.getEventType());
                }

                dispatchEvent(event);
            }

            @Override
            public void onAccessibilityServiceStatusChanged(boolean enabled) {
                if (Log2.isLoggable("MMSAccessibilityManager", Log.DEBUG)) {
                    Log2.debug("MMSAccessibilityManager",
                            "onAccessibilityServiceStatusChanged: " + enabled);
                }
                dispatchServiceStatus(enabled);
            }
        };
        MMSAccessibilityService.addListener(eventListener);
    }

    /**
     * Returns null for a null context. The first non-null context creates the instance, and later
     * contexts are ignored because the constructor keeps only the application context.
     */
    public static MMSAccessibilityManager getInstance(Context context) {
        if (context == null) {
            return null;
        }
        if (instance == null) {
            synchronized (MMSAccessibilityManager.class) {
                if (instance == null) {
                    instance = new MMSAccessibilityManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Listeners run on whatever thread the service calls back on, in store order.
     */
    private void dispatchEvent(AccessibilityEvent event) {
        if (listeners.size() > 0) {
            for (AccessibilityListener listener : listeners.getItems()) {
                listener.onAccessibilityEventReceived(event);
            }
        }
    }

    private void dispatchServiceStatus(boolean isEnabled) {
        if (listeners.size() > 0) {
            for (AccessibilityListener listener : listeners.getItems()) {
                listener.onAccessibilityServiceStatusChanged(isEnabled);
            }
        }
    }

    /**
     * A listener already in the store is not added again, so each listener gets one call per
     * event.
     */
    public void addListener(AccessibilityListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    /**
     * The listener is registered even when no state change is needed, so it still receives later
     * status callbacks. When the current state already equals the requested one, nothing else
     * happens.
     */
    public void setEnabled(boolean enabled, AccessibilityListener listener) {
        boolean success = false;

        if (listener != null) {
            addListener(listener);
        }

        if (this.isEnabled() != enabled) {
            // A direct settings write is tried only when enabling and only when secure settings
            // are writable. Disabling always goes through the system settings screen.
            if (MonitorUtils.canWriteSecureSettings(appContext) && enabled) {
                try {
                    Settings.Secure.putInt(appContext.getContentResolver(),
                            Settings.Secure.ACCESSIBILITY_ENABLED, 1);
                    // This replaces the whole enabled-services list with this one component rather
                    // than appending to it.
                    Settings.Secure.putString(appContext.getContentResolver(),
                            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                            serviceComponent);

                    Settings.Secure.putInt(appContext.getContentResolver(),
                            Settings.Secure.ACCESSIBILITY_ENABLED, 1);
                    // Set only if every write above returned without throwing. Any exception
                    // leaves it false, which sends the user to the settings screen below.
                    success = true;
                    try {
                        if (Log2.isLoggable("MMSAccessibilityManager", Log.DEBUG)) {
                            Log2.debug("MMSAccessibilityManager",
                                    "Enabled Accessibility Services: "
                                            + Settings.Secure
                                            .getString(
                                                    appContext
                                                            .getContentResolver(),
                                                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
                        }
                    } catch (Exception ex) {

                    }
                } catch (Exception ex) {

                }
            }

            // NEW_TASK is required because startActivity is called on the application context, not
            // on an activity.
            if (!enabled || !success) {
                Intent intent = new Intent(
                        Settings.ACTION_ACCESSIBILITY_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                try {
                    appContext.startActivity(intent);
                } catch (Exception ex) {

                }
            }
        }
    }

    public boolean isEnabled() {
        boolean accessibilityEnabled = false;
        int accessibilityEnabledValue = Settings.Secure.getInt(
                appContext.getContentResolver(),
                Settings.Secure.ACCESSIBILITY_ENABLED, 0);
        String serviceString = Settings.Secure.getString(
                appContext.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

        // The service counts as enabled only when the master switch is exactly 1 and the component
        // appears in the list, compared case-insensitively. A null list means disabled.
        if (accessibilityEnabledValue == 1 && serviceString != null) {
            // Reuses the splitter created in the constructor instead of allocating one per call.
            TextUtils.SimpleStringSplitter splitter = this.splitter;

            splitter.setString(serviceString);
            while (splitter.hasNext()) {
                String str = splitter.next();
                if (str.equalsIgnoreCase(serviceComponent)) {
                    accessibilityEnabled = true;
                    break;
                }
            }
        }

        return accessibilityEnabled;
    }

    public void removeListener(AccessibilityListener listener) {
        listeners.remove(listener);
    }
}
