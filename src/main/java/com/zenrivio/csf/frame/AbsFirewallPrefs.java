/*
 * Base for a call filter whose rules object (Strategy) is driven by shared preferences. Subclasses
 * implement attachServices, which open calls, and there they must call attach with the filter, the
 * rules and a preference sync. attach starts the sync and registers the resource, after which
 * matches answers by delegating to the rules. close unregisters and stops the sync, so it needs
 * attach to have run.
 */
package com.zenrivio.csf.frame;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivio.utils.access.ProtectedResource;
import com.zenrivio.utils.access.ProtectedResourceManager;

import java.lang.ref.WeakReference;

abstract class AbsFirewallPrefs<Filter, Strategy extends OutcallRules> extends ProtectedResource implements FirewallService {
    protected Filter filter;
    protected Strategy strategy;
    private PreferenceSync prefsSync;

    public AbsFirewallPrefs(String name) {
        super(name, true, true);
    }

    /** The frame opens a filter by attaching its filter, rules and preference sync. */
    @Override
    public void open(FirewallFrame frame) {
        attachServices(frame);
    }

    public abstract void attachServices(FirewallFrame frame);

    @Override
    public void close() {
        ProtectedResourceManager.getInstance().unregister(this);
        prefsSync.stop();
    }

    /**
     * Stores all three parts before starting the sync, so sync callbacks that reach the owner
     * already find strategy set.
     */
    public void attach(Filter filter, Strategy strategy, PreferenceSync prefsSync) {
        this.filter = filter;
        this.strategy = strategy;
        this.prefsSync = prefsSync;
        this.prefsSync.start();
        ProtectedResourceManager.getInstance().register(this);
    }

    public boolean matches(String inNumber) {
        return strategy.matches(inNumber);
    }

    /**
     * Prefs listener class
     */
    protected static class PrefsListener extends PreferenceSync {
        /**
         * Held weakly so the preference listener does not keep the filter alive; callbacks return
         * early when it is gone or not running.
         */
        private final WeakReference<AbsFirewallPrefs<?, ?>> owner;

        private final String modeKey;
        private final String blockKey;
        private final String flagKey;

        private final Context appContext;

        public PrefsListener(AbsFirewallPrefs<?, ?> owner,
                             Context context, SharedPreferences prefs, String modeKey,
                             String blockKey, String flagKey) {

            super(prefs);
            this.appContext = context.getApplicationContext();
            this.owner = new WeakReference<AbsFirewallPrefs<?, ?>>(owner);
            this.modeKey = modeKey;
            this.blockKey = blockKey;
            this.flagKey = flagKey;
        }

        /**
         * Accepts "0" to "5" as written and maps anything else to 3; for example, "4" gives 4,
         * while "" or "7" gives 3.
         */
        int parseMode(String value) {
            int mode = 3;

            if (value.equals("0"))
                mode = 0;
            else if (value.equals("1"))
                mode = 1;
            else if (value.equals("2"))
                mode = 2;
            else if (value.equals("3"))
                mode = 3;
            else if (value.equals("4"))
                mode = 4;
            else if (value.equals("5"))
                mode = 5;

            return mode;
        }

        @Override
        protected void onLoad(SharedPreferences preferences) {
            AbsFirewallPrefs<?, ?> owner = this.owner.get();
            if ((owner == null) || !owner.isRunning())
                return;

            // A missing mode key reads as "" and so gives mode 3.
            int mode = parseMode(preferences.getString(modeKey, ""));
            owner.strategy.setMode(mode);
            // Without a block key, blocking is forced off.
            if (blockKey != null)
                owner.strategy.setBlockEnabled(preferences.getBoolean(blockKey, false));
            else
                owner.strategy.setBlockEnabled(false);

            // A missing enable flag leaves the rules enabled.
            owner.strategy.setEnabled(preferences.getBoolean(flagKey, true));
        }

        @Override
        protected void onChanged(SharedPreferences preferences, String key) {
            AbsFirewallPrefs<?, ?> owner = this.owner.get();
            if ((owner == null) || !owner.isRunning())
                return;

            // Only the setting whose key changed is reapplied; a null blockKey never matches,
            // because equals(null) is false.
            if (key.equals(modeKey)) {
                int mode = parseMode(preferences.getString(modeKey, ""));
                owner.strategy.setMode(mode);
            } else if (key.equals(blockKey)) {
                owner.strategy.setBlockEnabled(preferences.getBoolean(blockKey, true));
            } else if (key.equals(flagKey)) {
                owner.strategy.setEnabled(preferences.getBoolean(flagKey, true));
            }
        }
    }
}
