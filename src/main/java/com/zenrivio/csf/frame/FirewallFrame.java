/*
 * Process-wide holder, guarded by a static lock, that creates, opens and closes the firewall
 * services listed in Service. getInstance builds the single frame on first use and re-runs
 * initServices on every call. initServices opens each service whose runtime permissions are all
 * granted and closes those whose permissions are missing. Opening and closing run on one handler
 * thread through ServiceAction, whose execute blocks the caller until the action ends and rethrows
 * its exception. acquire and release count references; when the last one goes, release closes
 * every service, quits the handler's looper and clears the static instance.
 */
package com.zenrivio.csf.frame;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.utils.refcount.RefCounted;
import com.zenrivio.utils.refcount.RefHolder;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public final class FirewallFrame implements RefCounted {
    /**
     * Each constant names a service URI, the class to create and, optionally, the runtime
     * permissions it needs; constants without permissions are always requested by initServices.
     */
    public enum Service {
        InCallFilter("com.zenrivio.csf.incallfilter", IncallFilterFrame.class, new String[]{"android.permission.READ_PHONE_STATE"}),
        OutCallFilter("com.zenrivio.csf.outcallfilter", OutcallFilterFrame.class, new String[]{"android.permission.READ_PHONE_STATE"}),
        InSmsFilter("com.zenrivio.csf.insmsfilter", InSmsFilterFrame.class, new String[]{"android.permission.RECEIVE_SMS"}),
        InMMSFilter("com.zenrivio.csf.inmmsfilter", InMmsFilterFrame.class, new String[]{"android.permission.WRITE_SMS", "android.permission.READ_SMS"}),
        WhiteList("com.zenrivio.csf.whitelist", WhiteListFrame.class),
        BlackList("com.zenrivio.csf.blacklist", BlackList.class),
        ContactsList("com.zenrivio.csf.contacts", ContactsListFrame.class),
        KeywordList("com.zenrivio.csf.keywordlist", KeywordListFrame.class),
        CallLog("com.zenrivio.csf.calllog", CallLogService.class);


        private final String mUri;
        private final Class<? extends FirewallService> mClass;
        private String[] mPermissions;

        Service(String uri, Class<? extends FirewallService> cls) {
            this.mUri = uri;
            this.mClass = cls;
        }

        Service(String uri, Class<? extends FirewallService> cls, String[] permissions) {
            this.mUri = uri;
            this.mClass = cls;
            mPermissions = permissions;
        }

        private FirewallService instantiate()
                throws IllegalAccessException, InstantiationException {
            // Uses the class's no-argument constructor; a class without an accessible one throws,
            // and createService then returns null.
            return mClass.newInstance();
        }

        private String[] getPermissions() {
            return mPermissions;
        }

        public String getUri() {
            return mUri;
        }

    }

    private static final String TAG = "FirewallFrame";
    private final Context context;
    private final AtomicInteger refCount;

    /**
     * Accessed under the static lock, or from the handler thread while another thread holds that
     * lock.
     */
    final HashMap<Service, FirewallService> services;
    private Handler handler;

    private static FirewallFrame instance = null;
    private static final ReentrantLock lock = new ReentrantLock();

    /**
     * Never creates a frame; returns null when none exists.
     */
    static public RefHolder<FirewallFrame> peekInstance() {
        try {
            lock.lock();
            if (instance == null)
                return null;
            return new RefHolder(instance);
        } finally {
            lock.unlock();
        }
    }

    static public RefHolder<FirewallFrame> getInstance(Context context) {
        try {
            lock.lock();
            if (instance == null)
                instance = new FirewallFrame(context);
            // Runs even for an existing frame, so permission changes since the last call open or
            // close services.
            instance.initServices();
            return new RefHolder(instance);
        } catch (Exception ex) {
            if (Log2.isLoggable(TAG, Log.ERROR)) {
                Log2.error(TAG, "getInstance", ex);
            }
        } finally {
            lock.unlock();
        }
        // Reached only when creation or initServices throws; the error is logged and the caller
        // gets null.
        return null;
    }


    private FirewallFrame(Context context) {
        // The application context is kept so the frame does not hold an activity or other
        // short-lived context.
        this.context = context.getApplicationContext();
        this.refCount = new AtomicInteger(0);
        this.services = new HashMap<>();
        this.handler = null;
    }

    /**
     * Runs an action on the frame's handler thread and waits for it to finish,
     * rethrowing any exception the action raised.
     */
    abstract class ServiceAction implements Runnable {
        /**
         * Both fields are written by the thread that runs perform and read by execute after done
         * is seen.
         */
        private boolean done;
        private Exception error;

        public ServiceAction() {
            done = false;
            error = null;
        }

        protected abstract void perform();

        public void execute() throws Exception {
            // On the handler thread itself the action runs inline, because posting and then
            // waiting would block the only thread that could run it.
            if ((handler != null) && (Looper.myLooper() == handler.getLooper())) {
                try {
                    perform();
                } catch (Exception ex) {
                    Log2.error(TAG, "takeAction", ex);
                    error = ex;
                }

                synchronized (this) {
                    done = true;
                }

            } else {
                // Posting while holding the monitor means run cannot set done and notify before
                // this thread is waiting, since run must first take the same monitor.
                synchronized (this) {
                    if (!handler.post(this)) {
                        throw new RuntimeException("FirewallFrame failed to post message");
                    }

                    while (!done) {
                        wait();
                    }
                }
            }
            if (error != null) {
                throw error;
            }
        }

        @Override
        public void run() {
            try {
                perform();
            } catch (Exception ex) {
                Log2.error(TAG, "takeAction", ex);
                error = ex;
            }
            // Setting done under the monitor and waking every waiter releases the thread blocked
            // in execute.
            synchronized (this) {
                done = true;
                notifyAll();
            }
        }

    }

    private FirewallService createService(final Service service) {
        FirewallService instance = null;

        try {
            instance = service.instantiate();
            final FirewallService created = instance;

            // The new service is opened on the handler thread. execute rethrows any failure from
            // open, so the service is not cached and the next obtainService tries again.
            new ServiceAction() {
                @Override
                protected void perform() {
                    created.open(FirewallFrame.this);
                }
            }.execute();
            services.put(service, instance);

        } catch (Exception ex) {
            Log2.warn(TAG, "create service failed!", new Exception(ex));
            instance = null;
        }
        return instance;
    }

    private void closeService(Service service) {
        final FirewallService instance = services.get(service);
        if (instance != null) {
            try {
                new ServiceAction() {
                    @Override
                    protected void perform() {
                        instance.close();
                    }
                }.execute();
            } catch (Exception ex) {
                Log2.error(TAG, "close service failed!", new Exception(ex));
            }
        }
        // The entry is removed even when close fails, so a later obtainService creates a fresh
        // instance.
        services.remove(service);
    }

    private void initServices() {

        if (handler == null) {
            // The handler is created once and kept until release quits its looper.
            handler = TaskExecutor.createHandler(null, null, new Runnable() {
                @Override
                public void run() {
                }
            }, "FirewallFrame");
        }

        for (Service service : Service.values()) {
            String[] permissions = service.getPermissions();
            if (permissions != null) {
                // A service missing any permission is closed if open and then skipped, so revoking
                // a permission drops the service on the next getInstance.
                if (!PermissionUtil.hasAllRuntimePermissions(context, permissions)) {
                    closeService(service);
                    continue;
                }
            }
            obtainService(service);
        }
    }

    private void releaseHandler() {
        if (handler != null) {
            handler.getLooper().quit();
            handler = null;
        }
    }

    @Override
    public void release() {
        // Returns while other references remain or while the lock is held; otherwise the count is
        // checked again under the lock before anything is torn down.
        if ((refCount.decrementAndGet() > 0) || lock.isLocked()) {
            return;
        }

        try {
            lock.lock();
            if (refCount.get() != 0) {
                return;
            }

            // Open services are closed on the handler thread before its looper is quit.
            for (Service service : Service.values()) {
                closeService(service);
            }
            releaseHandler();

            // Clearing the static field lets the next getInstance build a new frame.
            if (this == instance) {
                instance = null;
            }
        } finally {
            lock.unlock();
        }
    }

    protected FirewallService obtainService(Service service) {
        // The handler thread runs actions for a thread that already holds the lock, so it must not block on it.
        Handler h = handler;
        boolean onHandler = (h != null) && (Looper.myLooper() == h.getLooper());
        if (!onHandler) {
            lock.lock();
        }
        try {
            FirewallService instance = services.get(service);
            if (instance == null) {
                instance = createService(service);
            }
            return instance;
        } finally {
            if (!onHandler) {
                lock.unlock();
            }
        }
    }

    public Object getService2(Service service) {

        Object obj = null;
        try {
            // Failures are logged and turned into null, so callers must check the result.
            obj = obtainService(service);
        } catch (Exception e) {
            if (Log2.isLoggable(TAG, Log.ERROR)) {
                Log2.error(TAG, "getService(" + service + ")", e);
            }
            obj = null;
        }

        return obj;
    }

    @Override
    public void acquire() {
        refCount.incrementAndGet();
    }

    /**
     * Services read this in open, for example to create their databases and read shared
     * preferences.
     */
    protected Context getContext() {
        return context;
    }
}
