/*
 * Process-wide registry that gathers modules from a mix of objects (item providers, resource ids
 * to inflate, modules and listeners), reloads every module, and then tells listeners that it is
 * ready. initialize drives the state NEW, IN_INITIALIZE, FINISHING_INIT, INITIALIZED under lock,
 * and notifyAll wakes threads blocked in awaitInflated or awaitInitialization as the state
 * advances. During FINISHING_INIT a DependencyInitializer exists, so a findItem made from inside
 * one module's reload reloads the module it finds first. Providers resolve alternative names only
 * until initialization ends.
 */
package com.zenrivio.android.framework;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.android.collect.ItemStore;
import com.zenrivio.android.collect.ListItemStore;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.inflater.Inflater;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Framework manager.
 */
public final class FrameworkManager implements Inflater.ViewFactory<Object>, Inflater.Container<Object> {
    private static final String TAGFW = "Framework";

    private final Context context;

    // DCL with volatile variable.
    @SuppressLint("StaticFieldLeak")
    private volatile static FrameworkManager instance = null;
    /**
     * Volatile so the fast paths in isInitialized, awaitInflated and awaitInitialization can read
     * it without the lock; every write happens under lock.
     */
    private volatile int state = STATE_NEW;

    private final ItemStore<InitListener> initListeners = new ListItemStore<>();

    /**
     * Kept in step with items under lock: itemsByName answers lookups by getName2, and items is
     * the collection that initialize, reset and resume iterate.
     */
    private final Map<String, Module> itemsByName = new HashMap<>();
    private final ItemStore<Module> items = new ListItemStore<>();

    /**
     * addFirst means the provider added last is asked first by findItem; the list is cleared once
     * initialization ends.
     */
    private final LinkedList<ItemProvider> providers = new LinkedList<>();

    private final Object lock = new Object();

    /**
     * Double-checked locking on the volatile field; only the context of the first call is used,
     * and later contexts are ignored.
     */
    public static FrameworkManager getInstance(Context context) {
        if (null == instance) {
            synchronized (FrameworkManager.class) {
                if (null == instance) {
                    instance = new FrameworkManager(context);
                }
            }
        }
        return instance;
    }

    private FrameworkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The manager itself is the factory, so element names go through createView; any failure is
     * logged and swallowed so that one bad resource does not abort initialize.
     */
    private void inflate(int resourceId) {
        try {
            Inflater inflater = new Inflater<>(context);
            inflater.setFactory(this);
            inflater.inflate(resourceId, new Inflater.Container<Object>() {
                @Override
                public void addChild(Object object) {
                }

                @Override
                public void onFinishInflate() {
                }
            }, true, new String[0]);
        } catch (Exception e) {
            Log2.warn(TAGFW, "Inflating...", e);
        }
    }

    /**
     * The provider is registered before its items are added, so lookups made while those items are
     * added can already use its resolveName; items go through addChild and may themselves be
     * providers or resource ids.
     */
    private void addProvider(ItemProvider provider) {
        synchronized (lock) {
            providers.addFirst(provider);
        }
        Collection<Object> toAdd = provider.getItems();
        for (Object item : toAdd) {
            addChild(item);
        }
    }

    @SuppressLint("NewApi")
    private static void logPermissions(Context context) {
        if (Log2.isLoggable(TAGFW, Log.DEBUG)) {
            try {
                // From API 16 the grant flags come in an array parallel to requestedPermissions;
                // older releases ask checkPermission for each name. Any exception is logged, not
                // thrown.
                if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
                    logPermissionsApi16(context);
                } else {
                    logPermissionsLegacy(context);
                }
            } catch (Exception e) {
                Log2.warn(TAGFW, "dumpPermissions", e);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void logPermissionsApi16(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo inf = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
        for (int i = 0; i < inf.requestedPermissions.length; ++i) {
            Log2.debug(TAGFW, inf.requestedPermissions[i] + " = " + ((inf.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0 ? "Granted" : "Denied"));
        }
    }

    private static void logPermissionsLegacy(Context context) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        PackageInfo inf = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
        String packageName = context.getPackageName();
        for (String perm : inf.requestedPermissions) {
            Log2.debug(TAGFW, perm + " = " + ((PackageManager.PERMISSION_GRANTED == pm.checkPermission(perm, packageName)) ? "Granted" : "Denied"));
        }
    }

    /**
     * Registers a module instance.
     *
     * @param item the module to register.
     * @return existing instance when present
     */
    public Module registerModule(Module item) {
        // put returns the previous holder of the name. If it is the same instance, nothing changes
        // and null is returned; if it is another module, that module is swapped out of items and
        // returned; otherwise the item is appended.
        Module ret;
        synchronized (lock) {
            ret = itemsByName.put(item.getName2(), item);
            if (ret == item) {
                ret = null;
            } else if (ret != null) {
                items.replace(ret, item);
            } else {
                items.add(item);
            }
        }
        return ret;
    }

    /**
     * Tries the exact name first, then each provider's resolved name in order, stopping at the
     * first hit; it returns null when nothing matches.
     */
    public Module findItem(String name) {
        Module ret;
        DependencyInitializer init;
        synchronized (lock) {
            ret = this.itemsByName.get(name);
            if (null == ret) {
                for (ItemProvider provider : providers) {
                    String resolved = provider.resolveName(name);
                    if (null != resolved) {
                        ret = this.itemsByName.get(resolved);
                        if (null != ret) {
                            break;
                        }
                    }
                }
            }

            // The initializer is read under lock but run outside it, so a module's reload does not
            // run while the manager lock is held.
            init = this.initializer;
        }

        if (null != init && null != ret) {
            init.initializeItem(ret);
        }
        return ret;
    }

    @Override
    public Object createView(String name, Context context, AttributeSet attrs) {
        Object ret;
        // These three element names resolve to the manager itself; any other name is looked up as
        // a module and may yield null.
        if (name.equals("service") || name.equals("builder") || name.equals("observer")) {
            ret = this;
        } else {
            ret = findItem(name);
        }

        return ret;
    }

    /**
     * The listener is stored before the state is checked: if the manager is not yet initialized,
     * the loop at the end of initialize calls it; otherwise it is called right here.
     */
    public void addInitListener(InitListener listener) {
        initListeners.add(listener);
        synchronized (lock) {
            if (STATE_INITIALIZED != state) {
                return;
            }
        }
        listener.onInitialized();
    }

    @Override
    public void addChild(Object item) {
        // The order of the checks matters: an object that is both a provider and a module is
        // handled only as a provider.
        if (item instanceof ItemProvider) {
            addProvider((ItemProvider) item);
        } else if (item instanceof Integer) {
            inflate((Integer) item);
        } else if (item instanceof Module) {
            registerModule((Module) item);
        } else if (item instanceof InitListener) {
            addInitListener((InitListener) item);
        } else {
            if (Log2.isLoggable(TAGFW, Log.WARN)) {
                Log2.warn(TAGFW, "addItem() doesn't support " + item.getClass());
            }
        }
    }

    /**
     * Only the first call proceeds; any later or concurrent call logs the current state and
     * returns without doing anything.
     */
    public void initialize(Object... items) {
        synchronized (lock) {
            if (STATE_NEW != state) {
                if (Log2.isLoggable(TAGFW, Log.WARN)) {
                    Log2.warn(TAGFW, "initialize() conflicting, mState = " + state);
                }
                return;
            }
            state = STATE_IN_INITIALIZE;
        }
        logPermissions(context);
        for (Object object : items) {
            addChild(object);
        }
        synchronized (lock) {
            // Leaving IN_INITIALIZE releases threads in awaitInflated; the initializer is
            // published under the same lock so findItem sees it.
            state = STATE_FINISHING_INIT;
            lock.notifyAll();
            initializer = new DependencyInitializer();
        }
        // Runs outside the lock; modules may call findItem, which reloads their dependencies first
        // through the same initializer.
        initializer.initializeAll(this.items.getItems());
        Log2.debug(TAGFW, "Initialized");

        synchronized (lock) {
            state = STATE_INITIALIZED;
            lock.notifyAll();
            // Providers and the initializer are dropped, so later findItem calls match exact names
            // only and no longer trigger a reload.
            providers.clear();
            initializer = null;
        }

        // Listeners run after the state is INITIALIZED, so a listener that calls isInitialized
        // gets true.
        for (InitListener listener : initListeners.getItems()) {
            listener.onInitialized();
        }
        EventPostponer.dispatchPostponedBroadcasts(context);
    }

    /**
     * Blocks until initialization has finished, then calls start on each module; a throw from one
     * module is logged and the loop continues with the next.
     */
    public void reset() {
        awaitInitialization();
        for (Module item : this.items.getItems()) {
            try {
                item.start();
            } catch (Throwable x) {
                if (Log2.isLoggable(TAGFW, Log.WARN)) {
                    Log2.warn(TAGFW, "reset(" + item + ")", x);
                }
            }
        }
    }

    public void removeInitListener(InitListener listener) {
        this.initListeners.remove(listener);
    }

    /**
     * Does not wait: before initialization finishes it returns at once; otherwise it calls stop on
     * each module, logging and skipping failures.
     */
    public void resume() {
        if (isInitialized()) {
            for (Module item : items.getItems()) {
                try {
                    item.stop();
                } catch (Throwable x) {
                    if (Log2.isLoggable(TAGFW, Log.WARN)) {
                        Log2.warn(TAGFW, "" + item + ")", x);
                    }
                }
            }
        }
    }

    @Override
    public void onFinishInflate() {
    }


    public void awaitInflated() {
        // Lock-free fast exit once the state has reached FINISHING_INIT or later.
        if ((!(STATE_IN_INITIALIZE == state || STATE_NEW == state))) {
            return;
        }
        synchronized (lock) {
            while (STATE_IN_INITIALIZE == state || STATE_NEW == state) {
                if (Log2.isLoggable(TAGFW, Log.DEBUG)) {
                    Log2.debug(TAGFW, "waitUntilInflated: current = " + state);
                }
                try {
                    // An interrupt or other exception is logged and the loop waits again, so this
                    // returns only after initialize advances the state; it waits indefinitely if
                    // initialize is never called.
                    lock.wait();
                } catch (Exception e) {
                    if (Log2.isLoggable(TAGFW, Log.DEBUG)) {
                        Log2.debug(TAGFW, "waitUntilInflated", e);
                    }
                }
            }
        }
    }

    public void awaitInitialization() {
        // Same pattern as awaitInflated, but it waits for the final INITIALIZED state.
        if (STATE_INITIALIZED == state) {
            return;
        }
        synchronized (lock) {
            while (STATE_INITIALIZED != state) {
                if (Log2.isLoggable(TAGFW, Log.DEBUG)) {
                    Log2.debug(TAGFW, "waitInitialization: current = " + state);
                }
                try {
                    lock.wait();
                } catch (Exception e) {
                    if (Log2.isLoggable(TAGFW, Log.DEBUG)) {
                        Log2.debug(TAGFW, "waitInitialization", e);
                    }
                }
            }
        }
    }

    public boolean isInitialized() {

        if (STATE_INITIALIZED == state) {
            return true;
        }
        // A state other than INITIALIZED is read again under lock before false is returned.
        synchronized (lock) {
            return (STATE_INITIALIZED == state);
        }
    }

    private static final int STATE_NEW = 0;
    private static final int STATE_IN_INITIALIZE = 1;
    private static final int STATE_FINISHING_INIT = 2;
    private static final int STATE_INITIALIZED = 3;


    /**
     * Guarded by lock; it is non-null only while the state is FINISHING_INIT.
     */
    private DependencyInitializer initializer = null;

    /**
     * Reloads each module at most once and detects cycles: e.g. if A's reload finds B and B's
     * reload finds A, A is still in progress, so a warning is logged and B gets A before A has
     * been reloaded.
     */
    private static class DependencyInitializer {
        private final Set<Module> initialized = new HashSet<>();
        private final Set<Module> inProgress = new HashSet<>();

        public void initializeItem(Module item) {
            boolean initialized = false;
            synchronized (this) {
                if (this.initialized.contains(item)) {
                    return;
                }
                if (this.inProgress.contains(item)) {
                    if (Log2.isLoggable(TAGFW, Log.WARN)) {
                        Log2.warn(TAGFW, "Recursive dependency detected: " + item.getName2(), new Exception("Stack"));
                    }
                    return;
                }
                // Marking the item in progress under the monitor before reload means that a second
                // request for the same module, from recursion or another thread, returns early.
                inProgress.add(item);
            }
            try {
                if (Log2.isLoggable(TAGFW, Log.DEBUG)) {
                    Log2.warn(TAGFW, "Initializing: " + item.getName2());
                }
                item.reload();
                // Only a reload that did not throw is recorded; a failed module is taken out of
                // inProgress, so a later request in the same phase tries it again.
                initialized = true;
            } catch (Throwable x) {
                if (Log2.isLoggable(TAGFW, Log.WARN)) {
                    Log2.warn(TAGFW, "Caught exception when initializing: " + item.getName2(), x);
                }
            }
            synchronized (this) {
                inProgress.remove(item);
                if (initialized) {
                    this.initialized.add(item);
                }
            }
        }

        public void initializeAll(Collection<Module> allmodules) {
            for (Module item : allmodules) {
                initializeItem(item);
            }
        }
    }


    /**
     * Called once initialization has finished, either from initialize or straight away from
     * addInitListener.
     */
    public interface InitListener {
        void onInitialized();
    }
}
