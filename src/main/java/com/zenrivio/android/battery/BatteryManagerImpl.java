/*
 * Tracks battery state and notifies two kinds of observers: constraint observers, which are keyed
 * by a BatteryConstraint and called each time that constraint becomes satisfied, and changed
 * observers, which are called after battery or charging broadcasts. Registration calls and
 * broadcast receivers only request an update. The handler folds those requests into one
 * updateObservers run, which reads the battery state once, checks every constraint, starts or
 * stops the two receivers based on who is listening, and then calls the callbacks outside the
 * lock. constraintObservers is guarded by synchronizing on itself, and pendingUpdate records that
 * a broadcast arrived, so changed observers should be called.
 */
package com.zenrivio.android.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import com.zenrivio.android.broadcast.BroadcastManagerDelegate;
import com.zenrivio.android.collect.ItemStore;
import com.zenrivio.android.collect.ListItemStore;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.framework.BaseFrameworkItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class BatteryManagerImpl extends BaseFrameworkItem implements BatteryManager2 {
    private static final String LOGTAG = "BatteryManagerImpl";
    private static final int WHAT_UPDATE = 1;

    /**
     * Removing any other queued WHAT_UPDATE before updating turns several requests made before
     * this message ran into one pass. After the removal hasMessages is false, so a request made
     * during the update queues a fresh run.
     */
    private final Handler handler = TaskExecutor.createHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == WHAT_UPDATE) {
                msg.getTarget().removeMessages(WHAT_UPDATE);
                updateObservers();
            }

            return true;
        }
    });

    /**
     * Each constraint maps to its observers' entries, and a list that becomes empty is removed
     * with its key. An empty map therefore means no constraint observers, which lets the charging
     * receiver stop. Access is guarded by synchronizing on the map.
     */
    private final Map<BatteryConstraint, Collection<ObserverEntry>> constraintObservers = new HashMap<>();
    private final ItemStore<ChangedObserver> changedObservers = new ListItemStore<>();

    /**
     * Non-null only while the receiver is started; updateObservers creates or stops each receiver
     * on every pass.
     */
    private ChargingReceiver chargingReceiver;
    private ChangedReceiver changedReceiver;
    /**
     * Set only by the receivers and cleared by the next update, which is the only place changed
     * observers are called.
     */
    private final AtomicBoolean pendingUpdate = new AtomicBoolean(false);

    public BatteryManagerImpl(@NonNull Context context) {
        super(context);
    }

    @Override
    public String getName2() {
        return "mfe.battery";
    }

    public boolean isCharging2() {
        // API 23 and later ask the system service; older releases fall back to the status-based
        // check in isBatteryFull.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ((android.os.BatteryManager) getContext().getSystemService(Context.BATTERY_SERVICE)).isCharging();
        }

        return isBatteryFull();
    }

    @Override
    public BatteryInfo getBatteryInfo2() {
        BatteryInfo info = new BatteryInfo();

        try {
            // A null receiver only reads the last sticky ACTION_BATTERY_CHANGED intent and
            // registers nothing. The result can be null if no such broadcast has been sent.
            Intent batteryStatus = getContext().registerReceiver(
                    null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            // With no sticky intent, or after an exception, the returned info keeps whatever
            // values BatteryInfo's constructor gives it. A missing scale extra reads as 1, not 0.
            if (batteryStatus != null) {
                info.status = batteryStatus.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, 0);
                info.plugged = batteryStatus.getIntExtra(android.os.BatteryManager.EXTRA_PLUGGED, 0);
                info.health = batteryStatus.getIntExtra(android.os.BatteryManager.EXTRA_HEALTH, 0);
                info.level = batteryStatus.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, 0);
                info.scale = batteryStatus.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, 1);
                info.temperature = batteryStatus.getIntExtra(android.os.BatteryManager.EXTRA_TEMPERATURE, 0);
                info.voltage = batteryStatus.getIntExtra(android.os.BatteryManager.EXTRA_VOLTAGE, 0);
            }
        } catch (Exception e) {
            Log2.warn(LOGTAG, "getBatteryInfo()", e);
        }

        return info;
    }

    @Override
    public void registerConstraintObserver2(@NonNull BatteryConstraint batteryConstraint,
                                           @NonNull ConstraintObserver constraintObserver) {

        // Public registrations always pass invokeOnce as false, so the entry stays after it is
        // notified until it is unregistered.
        registerConstraintObserver3(batteryConstraint, false, constraintObserver);
    }

    @Override
    public void registerChangedObserver2(@NonNull ChangedObserver changedObserver) {
        if (Log2.isLoggable(LOGTAG, Log.DEBUG)) {
            Log2.debug(LOGTAG, "registerChangedObserver(" + changedObserver + ")");
        }

        changedObservers.add(changedObserver);
        // Schedules without setting pendingUpdate, so the new observer is not called by this
        // update. The update starts the changed receiver, and its broadcasts trigger the calls.
        scheduleUpdate(false);
    }

    @Override
    public void unregisterConstraintObserver2(@NonNull ConstraintObserver constraintObserver) {
        if (Log2.isLoggable(LOGTAG, Log.DEBUG)) {
            Log2.debug(LOGTAG, "unregisterConstraintObserver(" + constraintObserver + ")");
        }

        synchronized (constraintObservers) {
            // Walks every constraint, so an observer registered under several constraints is
            // removed from all of them. Within one list only the first identity match is removed;
            // registration keeps at most one entry per observer and constraint. Receivers are left
            // running here and are stopped on the next updateObservers pass.
            Iterator<Collection<ObserverEntry>> containers = constraintObservers.values().iterator();
            Iterator<ObserverEntry> observers;

            while (containers.hasNext()) {
                Collection<ObserverEntry> container = containers.next();
                observers = container.iterator();

                while (observers.hasNext()) {
                    if (observers.next().observer == constraintObserver) {
                        observers.remove();

                        if (container.isEmpty()) {
                            containers.remove();
                        }

                        break;
                    }
                }
            }
        }
    }

    @Override
    public void unregisterChangedObserver2(@NonNull ChangedObserver changedObserver) {
        if (Log2.isLoggable(LOGTAG, Log.DEBUG)) {
            Log2.debug(LOGTAG, "unregisterChangedObserver(" + changedObserver + ")");
        }

        changedObservers.remove(changedObserver);
    }

    private void registerConstraintObserver3(@NonNull BatteryConstraint batteryConstraint,
                                             boolean invokeOnce,
                                             @NonNull ConstraintObserver constraintObserver) {
        if (Log2.isLoggable(LOGTAG, Log.DEBUG)) {
            Log2.debug(LOGTAG, "registerConstraintObserver(" + batteryConstraint
                    + ", " + invokeOnce + ", " + constraintObserver + ")");
        }

        synchronized (constraintObservers) {
            Collection<ObserverEntry> observers =
                    constraintObservers.get(batteryConstraint);

            // The list is created on the first observer for this constraint.
            if (observers == null) {
                observers = new LinkedList<>();
                constraintObservers.put(batteryConstraint, observers);
            }

            // Matching is by identity. Registering the same observer again for the same constraint
            // only updates removeAfterNotify and returns before scheduleUpdate, keeping its
            // notified state and avoiding a duplicate entry.
            for (ObserverEntry entry : observers) {
                if (entry.observer == constraintObserver) {
                    entry.removeAfterNotify = invokeOnce;
                    return;
                }
            }

            observers.add(new ObserverEntry(constraintObserver, invokeOnce));
        }

        // Runs outside the lock. The update notifies the observer at once if the constraint
        // already holds, and it starts the receivers that are needed.
        scheduleUpdate(false);
    }

    private void invokeConstraintObservers2(Collection<ConstraintObserver> observers) {
        // An observer is added to the list once for each satisfied constraint it is registered
        // under; the set limits it to one onConstraintMet call per update. An exception from one
        // observer is logged and does not stop the rest.
        HashSet<ConstraintObserver> completed = new HashSet<>();

        for (ConstraintObserver observer : observers) {
            if (!completed.contains(observer)) {
                completed.add(observer);

                try {
                    observer.onConstraintMet();
                } catch (Exception e) {
                    Log2.warn(LOGTAG, "invokeConstraintObservers()", e);
                }
            }
        }
    }

    private static boolean isConstraintSatisfied(BatteryConstraint constraint,
                                                 boolean isBatteryFull,
                                                 BatteryInfo info) {

        // Charging counts only when the constraint requires it, and the level check always
        // applies. For example, with requiresCharging true and requiredLevel 50, not charging at
        // level 80 gives false, charging at 40 gives false, and charging at 60 gives true.
        return (isBatteryFull || !constraint.requiresCharging)
                && info.level >= constraint.requiredLevel;
    }

    private void invokeChangedObservers(Collection<ChangedObserver> observers) {
        // Each observer's exception is logged, so the remaining observers still run.
        for (ChangedObserver observer : observers) {
            try {
                observer.onChanged();
            } catch (Exception e) {
                Log2.warn(LOGTAG, "invokeConstraintObservers()", e);
            }
        }
    }

    /**
     * true comes only from the receivers and makes the next update call changed observers; false
     * asks for a constraint check only. The hasMessages check avoids queuing a second WHAT_UPDATE.
     */
    private void scheduleUpdate(boolean pendingUpdate) {
        if (pendingUpdate) {
            this.pendingUpdate.set(true);
        }

        if (!handler.hasMessages(WHAT_UPDATE)) {
            handler.obtainMessage(WHAT_UPDATE).sendToTarget();
        }
    }

    /**
     * Starting when a receiver already exists, or stopping when none exists, does nothing, so
     * updateObservers can call this on every pass.
     */
    private void updateChargingReceiver(boolean create) {
        if (create) {
            if (chargingReceiver == null) {
                chargingReceiver = new ChargingReceiver();
                chargingReceiver.start(getContext());
            }
        } else if (chargingReceiver != null) {
            chargingReceiver.stop(getContext());
            chargingReceiver = null;
        }
    }


    /**
     * Same pattern for the level receiver, which registers directly on the context rather than
     * through BroadcastManagerDelegate.
     */
    private void updateChangedReceiver(boolean create) {
        if (create) {
            if (changedReceiver == null) {
                changedReceiver = new ChangedReceiver();
                changedReceiver.start(getContext());
            }
        } else if (changedReceiver != null) {
            changedReceiver.stop(getContext());
            changedReceiver = null;
        }
    }

    // Charging, or plugged in with a full battery.
    private boolean isBatteryFull() {
        BatteryInfo info = getBatteryInfo2();

        // Example: with status not-charging or full, plugged non-zero, level 100 and scale 100,
        // the result is true. Unplugged gives false at any level, as does any other status, such
        // as discharging.
        switch (info.status) {
            case android.os.BatteryManager.BATTERY_STATUS_CHARGING:
                return true;

            case android.os.BatteryManager.BATTERY_STATUS_NOT_CHARGING:
            case android.os.BatteryManager.BATTERY_STATUS_FULL:

                return info.plugged != 0 && info.level >= info.scale;
            default:
                return false;
        }
    }

    private void updateObservers() {
        // Battery state is read once before taking the lock, so every constraint in this pass is
        // judged against the same values.
        boolean isBatteryFull = isCharging2();
        BatteryInfo batteryInfo = getBatteryInfo2();
        Collection<ConstraintObserver> metObservers = new LinkedList<>();
        boolean hasConstraintObservers = false;

        synchronized (constraintObservers) {
            Iterator<Map.Entry<BatteryConstraint, Collection<ObserverEntry>>> containers =
                    constraintObservers.entrySet().iterator();

            Iterator<ObserverEntry> observers;

            while (containers.hasNext()) {
                Map.Entry<BatteryConstraint, Collection<ObserverEntry>> container = containers.next();

                if (isConstraintSatisfied(container.getKey(), isBatteryFull, batteryInfo)) {
                    observers = container.getValue().iterator();

                    while (observers.hasNext()) {
                        ObserverEntry entry = observers.next();

                        // An entry fires once for each stretch in which its constraint holds. The
                        // else branch clears notified when the constraint fails, so the observer
                        // fires again the next time it holds.
                        if (!entry.notified) {
                            entry.notified = true;
                            metObservers.add(entry.observer);

                            // One-shot entries are removed right after being collected. Removal
                            // goes through the iterators so the map and list are not changed
                            // behind them, and an emptied list drops its constraint.
                            if (entry.removeAfterNotify) {
                                observers.remove();

                                if (container.getValue().isEmpty()) {
                                    containers.remove();
                                }
                            }
                        }
                    }
                } else {
                    for (ObserverEntry entry : container.getValue()) {
                        entry.notified = false;
                    }
                }
            }

            // Read inside the lock, so the receiver choices below match the map as this pass left
            // it.
            hasConstraintObservers = !constraintObservers.isEmpty();
        }

        // Charging and discharging broadcasts are followed whenever any constraint is watched.
        updateChargingReceiver(hasConstraintObservers);
        // Level broadcasts are followed while constraint observers exist and the device is
        // charging, or whenever changed observers exist.
        updateChangedReceiver((hasConstraintObservers && isBatteryFull) || changedObservers.size() > 0);
        // Callbacks run after the lock is released and the iteration is finished, so an observer
        // may register or unregister from inside onConstraintMet.
        invokeConstraintObservers2(metObservers);

        // getAndSet clears the flag before the calls. A broadcast arriving during them sets it
        // again and queues another update.
        if (pendingUpdate.getAndSet(false)) {
            invokeChangedObservers(changedObservers.getItems());
        }
    }

    /**
     * notified records that the observer already fired during the current satisfied stretch;
     * removeAfterNotify marks a one-shot entry.
     */
    private static class ObserverEntry {
        private final ConstraintObserver observer;
        private boolean removeAfterNotify;
        private boolean notified;

        private ObserverEntry(@NonNull ConstraintObserver observer,
                              boolean invokeOnce) {

            this.observer = observer;
            this.removeAfterNotify = invokeOnce;
            this.notified = false;
        }
    }

    private class ChangedReceiver extends BroadcastReceiver {
        private void start(Context context) {
            Log2.debug(LOGTAG, "Starting ChangedReceiver.");

            // ACTION_BATTERY_CHANGED is sticky, so registering normally delivers the current value
            // at once. That triggers an update which also calls the changed observers.
            context.registerReceiver(
                    this,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }

        private void stop(Context context) {
            Log2.debug(LOGTAG, "Stopping ChangedReceiver.");

            // unregisterReceiver throws if the receiver is not registered; that case is logged at
            // debug level only.
            try {
                context.unregisterReceiver(this);
            } catch (Exception e) {
                Log2.debug(LOGTAG, "ChangedReceiver.stop()", e);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            scheduleUpdate(true);
        }
    }

    private class ChargingReceiver extends BroadcastReceiver {
        private void start(Context context) {
            Log2.debug(LOGTAG, "Starting ChargingReceiver.");

            IntentFilter filter = new IntentFilter();

            // API 23 and later listen for the charging and discharging actions, which pair with
            // the system check in isCharging2; older releases listen for power connected and
            // disconnected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                filter.addAction(android.os.BatteryManager.ACTION_CHARGING);
                filter.addAction(android.os.BatteryManager.ACTION_DISCHARGING);
            } else {
                filter.addAction(Intent.ACTION_POWER_CONNECTED);
                filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            }

            // Registers under the id charging through the broadcast manager. If no implementation
            // is found, this call only logs and nothing is registered.
            new BroadcastManagerDelegate(context).registerReceiver2(
                    "charging", this, filter);
        }

        private void stop(Context context) {
            Log2.debug(LOGTAG, "Stopping ChargingReceiver.");

            new BroadcastManagerDelegate(context).unregisterReceiver2(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            scheduleUpdate(true);
        }
    }
}
