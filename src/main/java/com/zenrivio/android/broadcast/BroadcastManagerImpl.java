/*
 * Routes named broadcasts inside the app process to receivers registered at runtime or declared as
 * manifest receivers carrying metadata. `loadManifestEntries` fills the entry tables once and
 * lazily. Each manifest receiver is indexed by its class name and by its pipe-separated aliases.
 * `addSubscription` and `removeSubscription` attach receivers to an entry and switch a dynamic
 * entry's component on for the first subscriber and off when none are left. `sendBroadcast2`
 * resolves the entry under the `subscriptions` lock, then posts a `BroadcastDispatcher` to the UI
 * thread, which calls the matching receivers and then the optional result receiver. Listeners
 * received as inflated children are detached and dropped on `reload`.
 */
package com.zenrivio.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.collect.ItemStore;
import com.zenrivio.android.collect.ListItemStore;
import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.framework.BaseFrameworkItem;
import com.zenrivio.android.inflater.Inflater;
import com.zenrivio.android.utils.ReflectionUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class BroadcastManagerImpl extends BaseFrameworkItem implements
        BroadcastManager, Inflater.Container<Object> {

    /**
     * Holds every entry and doubles as the lock guarding it and `entriesByName`. A single null
     * element means the manifest was read and gave no entries, so the list is never empty after
     * the first load.
     */
    private final Collection<BroadcastEntry> subscriptions = new LinkedList<BroadcastEntry>();

    /**
     * Several keys can point at one entry: a manifest receiver is stored under its class name and
     * under each alias, while a runtime name gets its own entry.
     */
    private final Map<String, BroadcastEntry> entriesByName = new HashMap<String, BroadcastEntry>();

    private final Collection<BroadcastListener> listeners = new LinkedList<BroadcastListener>();

    public BroadcastManagerImpl(Context context) {
        super(context);
    }

    @Override
    public void registerReceiver2(String receiverName, BroadcastReceiver receiver, IntentFilter filterMatch) {
        // A null filter is allowed and makes the receiver match every intent sent under this name.
        addSubscription(receiverName, new InstanceSubscription(receiver, filterMatch));
    }

    @Override
    public void unregisterReceiver2(BroadcastReceiver receiver) {
        // Builds a throwaway subscription only for its key, which is the receiver itself, so the
        // receiver is removed from every entry it was added to.
        removeSubscription(new InstanceSubscription(receiver, null));
    }

    @Override
    public void sendBroadcast2(String broadcastName, Intent intent, boolean ordered, BroadcastReceiver resultReceiver) {
        if (Log2.isLoggable("BroadcastManagerImpl", Log.DEBUG))
            Log2.debug("BroadcastManagerImpl", "sendBroadcast(" + broadcastName + ", "
                    + intent.toUri(0) + ", " + ordered + ")");

        synchronized (subscriptions) {
            // Runs before the lookup so that manifest names resolve on the first call.
            loadManifestEntries();

            final Collection<Subscription> subs;

            final BroadcastEntry entry = entriesByName.get(broadcastName);

            if (entry != null) {
                subs = entry.subscriptions.getItems();
                // A manifest `ordered` flag overrides the caller's argument; when the flag is
                // absent the caller decides.
                if (entry.ordered != null)
                    ordered = entry.ordered;

                // With nobody subscribed, a dynamic component is switched off here, so a stale
                // enabled component is corrected when something is sent to it.
                if (subs.isEmpty()) {
                    if (entry.dynamic)
                        setComponentEnabled(entry.componentName, entry.enabledInManifest, false);

                    Log2.debug("BroadcastManagerImpl", "No subscriptions found.");
                }
            } else {
                Log2.debug("BroadcastManagerImpl", "No entries found.");
                subs = Collections.emptyList();
            }

            // Dispatch still happens with no subscribers if a result receiver is given, so the
            // caller gets its callback. Receivers run later on the UI thread, not inside this
            // call.
            if (!subs.isEmpty() || resultReceiver != null)
                UiThread.post(new BroadcastDispatcher(getContext(), intent, ordered, subs, resultReceiver));
        }
    }

    @Override
    public void reload() {
        // Listeners are detached and cleared before the base reload, so none remains registered
        // afterwards.
        for (BroadcastListener listener : listeners)
            listener.detach(this);

        listeners.clear();

        super.reload();
    }

    @Override
    public String getName2() {
        return "mfe.bc";
    }

    @Override
    public void onFinishInflate() {
    }

    @Override
    public void addChild(Object childItem) {
        checkInitialized(false);

        // Only `BroadcastListener` children are kept; any other child type is logged at WARN and
        // ignored.
        if (childItem instanceof BroadcastListener)
            listeners.add((BroadcastListener) childItem);
        else if (Log2.isLoggable("BroadcastManagerImpl", Log.WARN))
            Log2.warn("BroadcastManagerImpl", "addItem() doesn't support " + childItem.getClass());
    }

    /**
     * Scans every entry, because one receiver may be registered under several names. Keys are
     * compared with `equals`.
     */
    private void removeSubscription(Subscription subscription) {
        final Object key = subscription.getKey();

        synchronized (subscriptions) {
            for (BroadcastEntry entry : subscriptions) {
                // Skips the null placeholder that marks a loaded but empty manifest.
                if (entry == null)
                    continue;

                boolean disable = false;

                for (Subscription sub : entry.subscriptions.getItems()) {
                    if (sub.getKey().equals(key)) {
                        // the component is disabled once no subscription is left
                        disable = entry.subscriptions.remove(sub) == 0;
                        if (Log2.isLoggable("BroadcastManagerImpl", Log.DEBUG))
                            Log2.debug("BroadcastManagerImpl", "removeSubscription: " + entry + ", "
                                    + sub);
                    }
                }

                // Only dynamic entries toggle a component; runtime entries have no component name
                // and are never dynamic.
                if (disable && entry.dynamic)
                    setComponentEnabled(entry.componentName, entry.enabledInManifest, false);
            }
        }
    }

    /**
     * An unknown name gets a runtime entry with no component, marked enabled, not dynamic and with
     * no ordered override, so later subscriptions never touch `PackageManager`.
     */
    private void addSubscription(String broadcastName, Subscription subscription) {
        synchronized (subscriptions) {
            loadManifestEntries();

            BroadcastEntry entry = entriesByName.get(broadcastName);

            if (entry == null) {
                entry = new BroadcastEntry(null, true, false, null);
                subscriptions.add(entry);
                entriesByName.put(broadcastName, entry);
            }

            // The component is enabled only when `add` returns 1, the counterpart of the removal
            // path's check for 0.
            if (1 == entry.subscriptions.add(subscription))
                if (entry.dynamic)
                    setComponentEnabled(entry.componentName, entry.enabledInManifest, true);

            if (Log2.isLoggable("BroadcastManagerImpl", Log.DEBUG))
                Log2.debug("BroadcastManagerImpl", "addSubscription: " + broadcastName + ", " + entry
                        + ", " + subscription);
        }
    }

    /**
     * Maps the wanted state onto the three `PackageManager` states. A state equal to the manifest
     * default is written as DEFAULT, which clears the override. For example, a receiver disabled
     * in the manifest becomes ENABLED when turned on, and DEFAULT when turned off.
     */
    private void setComponentEnabled(String componentClassName, boolean enabledDefault, boolean enabled) {
        final ComponentName component = new ComponentName(getContext().getPackageName(), componentClassName);

        final int next;

        if (enabled == enabledDefault)
            next = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
        else if (enabled)
            next = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        else
            next = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        // Writes only when the stored setting differs, which avoids redundant system calls.
        // DONT_KILL_APP keeps the process alive across the change.
        if (next != getContext().getPackageManager().getComponentEnabledSetting(component)) {
            getContext().getPackageManager().setComponentEnabledSetting(component, next, PackageManager.DONT_KILL_APP);

            if (Log2.isLoggable("BroadcastManagerImpl", Log.DEBUG))
                Log2.debug("BroadcastManagerImpl", "set component["
                        + componentClassName + "] to [" + enabled + "]");
        }
    }

    /**
     * Loads only once: any element, including the null placeholder, makes later calls return at
     * once.
     */
    private void loadManifestEntries() {
        if (!subscriptions.isEmpty())
            return;

        try {
            // iterate over MF to find broadcast receivers
            final PackageManager manager = getContext().getPackageManager();

            // GET_DISABLED_COMPONENTS is needed because dynamic receivers without subscribers are
            // disabled and would otherwise be missing from the list.
            final PackageInfo pkg = manager.getPackageInfo(getContext()
                    .getPackageName(), PackageManager.GET_RECEIVERS | PackageManager.GET_META_DATA
                    | PackageManager.GET_DISABLED_COMPONENTS);

            for (ActivityInfo r : pkg.receivers) {
                if (r.metaData == null)
                    continue;

                // The `mfe.bc.name` value lists the receiver's broadcast names separated by pipes.
                // Receivers without it are not managed here.
                final String names = r.metaData.getString(META_NAME);

                if (TextUtils.isEmpty(names))
                    continue;

                final Boolean ordered;

                // Stays null unless the key is present, so the sender's `ordered` argument is kept
                // by default.
                if (r.metaData.containsKey(META_ORDERED))
                    ordered = r.metaData.getBoolean(META_ORDERED);
                else
                    ordered = null;

                // Receivers are dynamic unless their metadata explicitly sets `mfe.bc.dynamic` to
                // false.
                final boolean dynamic = r.metaData.getBoolean(META_DYNAMIC, true);

                BroadcastEntry entry = new BroadcastEntry(r.name, r.enabled, dynamic, ordered);

                subscriptions.add(entry);
                entriesByName.put(r.name, entry);

                // Each alias maps to the same entry, trimmed, with empty pieces dropped. For
                // example, "a | b|" yields the keys "a" and "b" besides the class name.
                for (String name : names.split("\\|")) {
                    name = name.trim();
                    if (name.length() > 0)
                        entriesByName.put(name, entry);
                }

                if (Log2.isLoggable("BroadcastManagerImpl", Log.DEBUG))
                    Log2.debug("BroadcastManagerImpl", "Added manifest entry: ["
                            + names + "], " + entry);
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed; entries added before the failure are kept.
            Log2.warn("BroadcastManagerImpl", "loadEntriesFromManifest()", e);
        }

        // a null placeholder marks the manifest as already loaded
        if (subscriptions.isEmpty())
            subscriptions.add(null);
    }

    /**
     * A one-shot task for a single broadcast. `dispatched` makes sure each subscription key
     * receives the intent at most once, even if it appears twice in the list.
     */
    private static class BroadcastDispatcher implements Runnable {
        private final Context context;

        private final Intent intent;

        private final String resolvedType;

        private final BroadcastReceiver.PendingResult pendingResult;

        private final boolean ordered;

        private final BroadcastReceiver resultReceiver;

        private final Collection<Subscription> subscriptions;

        private final Set<Object> dispatched = new HashSet<Object>();

        BroadcastDispatcher(Context context, Intent intent, boolean ordered,
                            Collection<Subscription> subscriptions, BroadcastReceiver resultReceiver) {
            this.context = context;
            this.intent = intent;
            this.ordered = ordered;
            // The MIME type is resolved once up front and reused for every filter match.
            this.resolvedType = intent.resolveTypeIfNeeded(context.getContentResolver());
            // One pending result is shared by every receiver, so result data and the abort flag
            // set by one receiver are seen by the later receivers and by the result receiver.
            this.pendingResult = newPendingResult();
            this.subscriptions = subscriptions;
            this.resultReceiver = resultReceiver;
        }

        /**
         * Each branch passes one more trailing int than the branch below: nine constructor
         * parameters on M and later, eight from JELLY_BEAN_MR1, seven before. On any failure this
         * returns null and receivers run without a pending result.
         */
        private static BroadcastReceiver.PendingResult newPendingResult() {
            // the PendingResult constructor is not public and its parameters depend on the platform version
            BroadcastReceiver.PendingResult pendingResult = null;

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pendingResult = ReflectionUtils.newInstance(
                            BroadcastReceiver.PendingResult.class,
                            new Class[]{Integer.TYPE, String.class,
                                    Bundle.class, Integer.TYPE, Boolean.TYPE, Boolean.TYPE,
                                    IBinder.class, Integer.TYPE, Integer.TYPE},
                            -1,
                            null,
                            null,
                            1,
                            true,
                            false,
                            null,
                            0,
                            0);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    pendingResult = ReflectionUtils.newInstance(
                            BroadcastReceiver.PendingResult.class,
                            new Class[]{Integer.TYPE, String.class,
                                    Bundle.class, Integer.TYPE, Boolean.TYPE, Boolean.TYPE,
                                    IBinder.class, Integer.TYPE},
                            -1,
                            null,
                            null,
                            1,
                            true,
                            false,
                            null,
                            0);
                } else {
                    pendingResult = ReflectionUtils.newInstance(
                            BroadcastReceiver.PendingResult.class,
                            new Class[]{Integer.TYPE, String.class,
                                    Bundle.class, Integer.TYPE, Boolean.TYPE, Boolean.TYPE,
                                    IBinder.class},
                            -1,
                            null,
                            null,
                            1,
                            true,
                            false,
                            null);
                }
            } catch (Exception e) {
                Log2.warn("BroadcastManagerImpl", "newPendingResult()", e);
            }

            return pendingResult;
        }

        /**
         * `setPendingResult` is called reflectively. If that fails, the error is logged and
         * `onReceive` is still called.
         */
        private static void dispatchToReceiver(BroadcastReceiver receiver, Context context, Intent intent, BroadcastReceiver.PendingResult pendingResult) {
            try {
                if (pendingResult != null)
                    ReflectionUtils.invokeMethod(receiver,
                            "setPendingResult",
                            new Class[]{BroadcastReceiver.PendingResult.class},
                            pendingResult);
            } catch (Exception e) {
                Log2.warn("BroadcastManagerImpl", "invokeReceiver()", e);
            }

            receiver.onReceive(context, intent);
        }

        @Override
        public void run() {
            if (Log2.isLoggable("BroadcastManagerImpl", Log.DEBUG))
                Log2.debug("BroadcastManagerImpl", "Dispatch pending broadcast:" + intent.toUri(0));

            // Iteration follows the entry's store order, which its comparator sorts by descending
            // filter priority.
            for (Subscription s : subscriptions) {
                if (dispatched.contains(s.getKey()))
                    continue;

                // A subscription whose filter does not match is skipped without being marked as
                // dispatched.
                if (!s.matches(intent, resolvedType))
                    continue;

                dispatched.add(s.getKey());

                try {
                    if (Log2.isLoggable("BroadcastManagerImpl", Log.DEBUG))
                        Log2.debug("BroadcastManagerImpl", "Invoke subscription: " + s);

                    BroadcastReceiver receiver = s.createReceiver(context);

                    dispatchToReceiver(receiver, context, intent, pendingResult);

                    // Abort is honoured only for ordered broadcasts. It stops the remaining
                    // subscriptions but not the result receiver.
                    if (ordered && receiver.getAbortBroadcast()) {
                        Log2.debug("BroadcastManagerImpl", "Broadcast aborted.");
                        break;
                    }
                } catch (Exception e) {
                    // An exception from one receiver is logged and does not stop delivery to the
                    // rest.
                    Log2.warn("BroadcastManagerImpl", "Invoke subscription", e);
                }
            }

            // Runs last, even after an abort, with the same shared pending result.
            if (resultReceiver != null) {
                if (Log2.isLoggable("BroadcastManagerImpl", Log.DEBUG))
                    Log2.debug("BroadcastManagerImpl", "Invoke result receiver: " + resultReceiver);

                dispatchToReceiver(resultReceiver, context, intent, pendingResult);
            }
        }
    }

    /**
     * Pairs an optional intent filter with a key used for equality and a way to obtain the
     * receiver to call.
     */
    private static abstract class Subscription {

        abstract Object getKey();

        abstract BroadcastReceiver createReceiver(Context context);

        private final IntentFilter mFilterMatch;

        Subscription(IntentFilter filterMatch) {
            mFilterMatch = filterMatch;
        }

        /**
         * Without a filter the priority is 0, which places the subscription after any
         * positive-priority filter and before any negative one.
         */
        int getPriority() {
            return mFilterMatch != null ? mFilterMatch.getPriority() : 0;
        }

        /**
         * A null filter matches everything. `IntentFilter.match` returns a negative code on a
         * mismatch; the last argument is only a log tag.
         */
        boolean matches(Intent intent, String resolvedType) {
            return mFilterMatch == null
                    || mFilterMatch.match(intent.getAction(), resolvedType,
                    intent.getScheme(), intent.getData(),
                    intent.getCategories(), "BroadcastManagerImpl") >= 0;
        }
    }

    /**
     * Both the key and the receiver are the registered instance, so the same object handles every
     * broadcast, and unregistering compares against it.
     */
    private static class InstanceSubscription extends Subscription {
        private final BroadcastReceiver receiver;

        InstanceSubscription(BroadcastReceiver receiver, IntentFilter filterMatch) {
            super(filterMatch);

            this.receiver = receiver;
        }

        public BroadcastReceiver getReceiver() {
            return receiver;
        }

        @Override
        BroadcastReceiver createReceiver(Context context) {
            return receiver;
        }

        @Override
        Object getKey() {
            return getReceiver();
        }

        @Override
        public String toString() {
            return "InstanceSubscription { mReceiverInstance = " + receiver
                    + "}";
        }
    }

    private static class BroadcastEntry {
        /**
         * Null for entries created at runtime.
         */
        final String componentName;

        final boolean enabledInManifest;

        final boolean dynamic;

        final ItemStore<Subscription> subscriptions;

        /**
         * Null means no override of the sender's `ordered` argument.
         */
        final Boolean ordered;

        BroadcastEntry(String componentName, boolean enabledInManifest, boolean dynamic, Boolean ordered) {
            this.componentName = componentName;
            this.enabledInManifest = enabledInManifest;
            this.dynamic = dynamic;
            this.subscriptions = new ListItemStore<Subscription>(
                    new Comparator<Subscription>() {
                        @Override
                        public int compare(Subscription lhs,
                                           Subscription rhs) {
                            // Negating the difference sorts higher priority first. For example,
                            // priorities 10 and 5 give -(10 - 5) = -5, so the priority-10
                            // subscription comes first.
                            return -(lhs.getPriority() - rhs
                                    .getPriority());
                        }
                    });
            this.ordered = ordered;
        }

        @Override
        public String toString() {
            return "BroadcastEntry { componentInManifest = " + componentName
                    + ", enabledInManifest = " + enabledInManifest
                    + ", dynamic = " + dynamic + ", ordered = " + ordered + " }";
        }
    }

    /**
     * All manifest metadata keys share this prefix.
     */
    private static final String META_PREFIX = "mfe.bc.";

    private static final String META_DYNAMIC = META_PREFIX + "dynamic";

    private static final String META_ORDERED = META_PREFIX + "ordered";

    private static final String META_NAME = META_PREFIX + "name";
}
