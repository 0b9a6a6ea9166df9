/*
 * Builds and owns one set of app-lock collaborators: a helper inflated from the framework XML, an
 * AppLockManager using that helper, and a PhoneStateLockManager attached to the manager. The order
 * of construction matters. The manager takes the helper's locked-app set, and the phone manager
 * registers itself as the manager's listener. The public methods forward to these objects, and
 * unlockAll and lockAll switch phone-state handling and the enforcer together.
 */
package com.zenrivio.applock;

import android.content.Context;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.inflater.XmlInflateHelper;
import com.zenrivio.resources.R;

/**
 * Coordinator class for creating the central app lock pieces
 */
public final class AppLockFacade {
    private final Context context;
    private final AppLockHelper helper;
    private final AppLockManager manager;
    private final PhoneStateLockManager phoneStateManager;

    private static AppLockFacade instance = null;

    private AppLockFacade(Context context) {
        this.context = context.getApplicationContext();

        helper = createHelper();
        manager = new AppLockManager(this.context, helper);
        phoneStateManager = new PhoneStateLockManager(this.context, manager);
    }

    public static synchronized AppLockFacade getInstance(Context context) {
        if (null == instance) {
            instance = new AppLockFacade(context);
        }
        return instance;
    }

    public void rescheduleCheck() {
        // Moves the manager's lock check to 500 ms from now, replacing any check already pending.
        scheduleCheck(500L);
    }

    /**
     * Create the helper class from the framework XML resource
     * @return the helper if created successfully. otherwise, the default helper
     * will be created.
     */
    private AppLockHelper createHelper() {
        AppLockHelper retVal = null;
        try {
            // The filter path selects the helper element declared under the framework component
            // entry for AppLockComponent.
            String[] filter = {
                    "framework", "component",
                    AppLockComponent.class.getName() };
            retVal = (AppLockHelper) XmlInflateHelper
                    .createFromResource(context, R.xml.framework, "helper",
                            filter);
        } catch (Exception ex) {
            Log2.warn("AppLockFacade", "createHelper()", ex);
        }

        // If inflation fails or declares no helper, an OverlayLockHelper with no attributes is
        // used instead.
        if (null == retVal) {
            retVal = new OverlayLockHelper(context, null);
        }

        return retVal;
    }

    public void unlockAll() {
        phoneStateManager.enable();
        manager.unlockAll();
    }

    public void pauseLocking(String packageName) {
        // Unlocks the package for 3000 ms through the manager's temporary-unlock path.
        manager.unlockAppTemporarily(packageName, 3000L);
    }

    public void scheduleCheck(long delayMs) {
        manager.scheduleCheck(delayMs);
    }

    public void lockAll() {
        phoneStateManager.disable();
        manager.lockAll();
    }

    public void reset() {
        helper.getLockedAppSet().startMonitoring();
    }
}
