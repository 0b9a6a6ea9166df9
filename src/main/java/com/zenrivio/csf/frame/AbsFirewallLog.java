/*
 * Keeps a bounded log of firewall events in a database-backed LogStore. open creates the store, a
 * handler that carries log writes, and a preference sync that reads the maximum log count from the
 * "csf.settings" preferences under the key from getSettingsKey. enqueueLog records the time at
 * once and hands the write to the handler; once the write is done, listeners are notified with the
 * stored record. Deleting, clearing and changing the count need write permission and notify
 * listeners on the caller's thread. close unregisters the resource and stops the preference sync.
 */
package com.zenrivio.csf.frame;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableHandler;
import com.zenrivio.utils.access.ProtectedResource;
import com.zenrivio.utils.access.ProtectedResourceManager;
import com.zenrivio.utils.log.DatabaseLogStore;
import com.zenrivio.utils.log.LogRecord;
import com.zenrivio.utils.log.LogStore;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

abstract class AbsFirewallLog extends ProtectedResource implements FirewallLogService, FirewallService {
    private PreferenceSync settingsSync;
    protected final List<FirewallLogService.Listener> listeners;
    protected LogStore logStore;
    protected Handler handler;

    public AbsFirewallLog(String name) {
        super(name, true, true);
        listeners = new LinkedList<FirewallLogService.Listener>();
    }

    protected abstract String getLogName();

    protected abstract String getSettingsKey();

    @Override
    public void close() {
        ProtectedResourceManager.getInstance().unregister(this);
        settingsSync.stop();
    }

    /**
     * Called both by clients and by SettingsSync when the preference changes; listeners learn of
     * the new limit after the store has it.
     */
    public void setMaxLogs(int count) throws IllegalAccessException {
        checkWritePermission();
        logStore.setMaxCount(count);
        FirewallLogService.Listener[] observers = getListeners();
        if (observers != null) {
            for (FirewallLogService.Listener observer : observers) {
                observer.onMaxCountChanged(count);
            }
        }
    }

    /**
     * Needs execute rather than write permission. The write runs later on the handler's thread, so
     * this returns before the record exists, and any failure is only logged there.
     */
    public void enqueueLog(int arg1, int arg2, int arg3, Object... arg4)
            throws IllegalAccessException {
        checkExecutePermission();
        handler.post(new LogWriter(arg1, arg2, arg3, arg4));
    }

    @Override
    public void open(FirewallFrame frame) {
        Context context = frame.getContext();
        this.logStore = new DatabaseLogStore(context, getLogName());
        this.handler = new TraceableHandler();
        this.settingsSync = new SettingsSync(this, context.getSharedPreferences("csf.settings", Context.MODE_PRIVATE), getSettingsKey());
        ProtectedResourceManager.getInstance().register(this);
    }

    @Override
    public void addListener(FirewallLogService.Listener observer) {
        synchronized (listeners) {
            listeners.add(observer);
        }
    }

    @Override
    public void remove(LogRecord log) throws IllegalAccessException {
        checkWritePermission();
        logStore.delete(log.id);
        FirewallLogService.Listener[] observers = getListeners();
        if (observers != null) {
            for (FirewallLogService.Listener observer : observers) {
                observer.onLogRemoved(log);
            }
        }
    }

    @Override
    public List<LogRecord> getAll() {
        return logStore.getAll();
    }

    @Override
    public void removeListener(FirewallLogService.Listener observer) {
        synchronized (listeners) {
            listeners.remove(observer);
        }
    }

    @Override
    public void clear() throws IllegalAccessException {
        checkWritePermission();
        logStore.clear();
        FirewallLogService.Listener[] observers = getListeners();
        if (observers != null) {
            for (FirewallLogService.Listener observer : observers) {
                observer.onCleared();
            }
        }
    }

    @Override
    public int getCount() {
        return logStore.getCount();
    }

    protected FirewallLogService.Listener[] getListeners() {
        FirewallLogService.Listener[] ret = null;

        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                ret = listeners.toArray(new FirewallLogService.Listener[listeners.size()]);
            }
        }

        return ret;
    }

    /**
     * Runnable holding one pending write. The constructor runs on the enqueuing thread, so
     * timestamp is the enqueue time rather than the write time. The enqueueLog arguments are
     * stored in order: the first becomes type, the second arg1 and the third arg2, and they reach
     * logStore.add in that order.
     */
    private class LogWriter implements Runnable {
        private final long timestamp;
        private final Object[] args;
        private final int type;
        private final int arg1;
        private final int arg2;

        LogWriter(int arg1, int arg2, int type, Object... args) {
            this.timestamp = System.currentTimeMillis();
            this.args = args;
            this.type = arg1;
            this.arg1 = arg2;
            this.arg2 = type;
        }

        @Override
        public void run() {
            try {
                LogRecord log = logStore.add(timestamp, type, arg1, arg2, args);
                // A null record from the store means nothing was added, so no listener is called.
                if (log != null) {
                    FirewallLogService.Listener[] observers = getListeners();
                    if (observers != null) {
                        for (FirewallLogService.Listener observer : observers) {
                            observer.onLogAdded(log);
                        }
                    }
                }
            } catch (Exception ex) {
                // Catching every exception keeps one failed write from ending the handler's work;
                // the failure is only logged.
                if (Log2.isLoggable("AbsFirewallLog", Log.WARN)) {
                    Log2.warn("AbsFirewallLog", "LogWriter::run(" + getLogName() + ")", ex);
                }
            }
        }
    }

    /**
     * Static, and holding its owner weakly, so the preference listener does not keep the log
     * alive; once the owner is gone or not running, changes are ignored.
     */
    private static class SettingsSync extends PreferenceSync {
        private final WeakReference<AbsFirewallLog> owner;
        private final String key;

        public SettingsSync(AbsFirewallLog owner, SharedPreferences prefs, String key) {
            super(prefs);
            this.owner = new WeakReference<AbsFirewallLog>(owner);
            this.key = key;
            // Starting in the constructor makes the sync live as soon as open creates it.
            start();
        }

        @Override
        protected void onLoad(SharedPreferences preferences) {
            applySetting(preferences);
        }

        @Override
        protected void onChanged(SharedPreferences preferences, String key) {
            // Only the owner's own key matters; changes to other keys in the same preferences file
            // are ignored.
            if (key.equals(this.key)) {
                applySetting(preferences);
            }
        }

        protected void applySetting(SharedPreferences prefs) {
            AbsFirewallLog owner = this.owner.get();
            if ((owner == null) || !owner.isRunning()) {
                return;
            }
            try {
                // The limit is stored as a string with "100" as the default. A value such as "abc"
                // makes parseInt throw, which is logged below and leaves the current limit in
                // place, as does a permission failure from setMaxLogs.
                String maxLogsStr = prefs.getString(key, "100");
                int maxLogs = Integer.parseInt(maxLogsStr);
                owner.setMaxLogs(maxLogs);
            } catch (Exception ex) {
                if (Log2.isLoggable("AbsFirewallLog", Log.WARN)) {
                    Log2.warn("AbsFirewallLog", "SettingsSync(" + key + ")", ex);
                }
            }
        }
    }
}
