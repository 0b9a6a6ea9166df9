/*
 * Keeps observers per Constraint and tells them whether their constraint currently holds, driven
 * by connectivity events. Below API 24 a CONNECTIVITY_ACTION receiver schedules a full recheck;
 * from API 24 a NetworkCallback does so, and a PendingIntent callback aimed at
 * NetworkChangesReceiver is also registered. Events only post messages to a handler, and
 * handleMessage then either rechecks every constraint and calls each observer, or gives one newly
 * added observer its initial state. Listening starts with the first observer and stops when the
 * last is removed, with the observers map serving as the lock throughout.
 */
package com.zenrivio.android.network;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zenrivio.android.broadcast.BroadcastManager;
import com.zenrivio.android.broadcast.BroadcastManagerDelegate;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class monitor the network connectivity status update and notify listeners
 * based on radio status and the network constraint.
 *
 */
final class NetworkMonitor implements Handler.Callback {
    private final Context context;
    /**
     * Created by TaskExecutor with this object as the callback, so message 1 (full recheck) and
     * message 2 (one new observer) both end up in handleMessage.
     */
    private final Handler handler;
    /**
     * Maps a constraint to the wrapped observers registered for it. A list is removed once it is
     * empty, so an empty map means nothing is registered and nothing should be listening.
     */
    private final Map<NetworkManager.Constraint, Collection<NetworkManager.NetworkObserver>> observers = new HashMap<NetworkManager.Constraint, Collection<NetworkManager.NetworkObserver>>();
    private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();

    @TargetApi(Build.VERSION_CODES.M)
    private class ConnectivityCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            // Both callbacks only post a recheck; the constraint test itself runs later on the
            // handler.
            scheduleNotifyFromAvailable();
        }

        @Override
        public void onLost(Network network) {
            scheduleNotifyFromLost();
        }
    }

    private ConnectivityCallback connectivityCallback;

    private static class ObserverWrapper implements NetworkManager.NetworkObserver {
        private int state = 0;  // 0=unknown, 1=available, 2=lost
        private final NetworkManager.NetworkObserver observer;

        ObserverWrapper(NetworkManager.NetworkObserver observer) {
            this.observer = observer;
        }

        /**
         * Equality and hash come from the wrapped observer, so a fresh wrapper built in
         * registerObserver or unregisterObserver matches one already stored for the same observer.
         */
        @Override
        public boolean equals(Object obj) {
            return (this == obj) ||
                    ((obj != null) && (obj instanceof ObserverWrapper)
                            && observer.equals(((ObserverWrapper) obj).observer));
        }

        @Override
        public int hashCode() {
            return observer.hashCode();
        }

        @Override
        public void onNetworkAvailable() {
            state = 1;
            observer.onNetworkAvailable();
        }

        @Override
        public void onNetworkLost() {
            state = 2;
            observer.onNetworkLost();
        }
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // From API 24 the network callbacks drive rechecks, so these broadcasts are ignored
            // there.
            if (Build.VERSION.SDK_INT < 24) {
                scheduleNotify();
            }
        }
    }

    NetworkMonitor(Context context) {
        this.context = context.getApplicationContext();
        this.handler = TaskExecutor.createHandler(this);
    }

    /**
     * Nothing is posted while no observer is registered. Several events before the handler runs
     * each post message 1, but handleNetworkChanged2 removes the pending ones, so they collapse
     * into one recheck.
     */
    private void scheduleNotify() {
        synchronized (observers) {
            if (observers.isEmpty() == false) {
                handler.sendEmptyMessage(1);
            }
        }
    }

    private void scheduleNotifyFromAvailable() {
        synchronized (observers) {
            if (observers.isEmpty() == false) {
                handler.sendEmptyMessage(1);
            }
        }
    }

    private void scheduleNotifyFromLost() {
        synchronized (observers) {
            if (observers.isEmpty() == false) {
                if (Build.VERSION.SDK_INT >= 24) {
                    // From API 24, a loss also registers the PendingIntent callback again before
                    // the recheck is posted.
                    registerChangesIntent(true);
                }
                handler.sendEmptyMessage(1);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void registerConnectivityCallback(boolean register) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // The callback object is created once and reused, so the same instance is the one later
        // unregistered.
        if (register) {
            if (connectivityCallback == null) {
                connectivityCallback = new ConnectivityCallback();
            }
            NetworkRequest networkRequest = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
            connectivityManager.registerNetworkCallback(networkRequest, connectivityCallback);
        } else {
            if (connectivityCallback != null) {
                connectivityManager.unregisterNetworkCallback(connectivityCallback);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void registerChangesIntent(boolean register) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Events are delivered as broadcasts to NetworkChangesReceiver, which the intent names by
        // class.
        Intent intent = new Intent(context, NetworkChangesReceiver.class);
        // FLAG_UPDATE_CURRENT yields the same PendingIntent for the same target, so unregistering
        // it first leaves only one registration.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (register) {
            NetworkRequest networkRequest = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
            connectivityManager.unregisterNetworkCallback(pendingIntent);
            connectivityManager.registerNetworkCallback(networkRequest, pendingIntent);
        } else {
            connectivityManager.unregisterNetworkCallback(pendingIntent);
        }
    }

    private void registerConnectivityReceiver(boolean register) {
        final BroadcastManager bmgr = new BroadcastManagerDelegate(context);
        if (register) {
            bmgr.registerReceiver2("connectivity",
                    connectivityReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else {
            bmgr.unregisterReceiver2(connectivityReceiver);
        }
    }

    /**
     * Below API 24, starting to listen also posts an immediate recheck, so the first observer gets
     * its initial state; from API 24 that state comes from the callbacks. When stopping below API
     * 24, scheduleNotify finds the map empty and posts nothing.
     */
    private void updateListening(boolean register) {
        registerConnectivityReceiver(register);
        if (Build.VERSION.SDK_INT >= 24) {
            registerConnectivityCallback(register);
            registerChangesIntent(register);
        } else {
            scheduleNotify();
        }
    }

    void registerObserver(NetworkManager.Constraint constraint, NetworkManager.NetworkObserver observer) {
        if (Log2.isLoggable("NetworkMonitor", Log.DEBUG)) {
            Log2.debug("NetworkMonitor", "register(" + constraint + ", " + observer + ")");
        }
        // The wrapper is what gets stored and what handleMessage receives, so every later callback
        // passes through it.
        final ObserverWrapper wrapper = new ObserverWrapper(observer);
        synchronized (observers) {
            // Read before the insert below, so it tells whether this is the first observer
            // overall.
            final boolean empty = observers.isEmpty();

            Collection<NetworkManager.NetworkObserver> observerList = observers.get(constraint);
            if (observerList == null) {
                observerList = new ArrayList<NetworkManager.NetworkObserver>();
                observers.put(constraint, observerList);
            }

            // Add the observer to the set, if not already listening.
            if (!observerList.contains(wrapper)) {
                // Duplicates are ignored per constraint only. The same observer can be added once
                // under each of several constraints, and each of those entries is notified.
                observerList.add(wrapper);

                // The first observer starts listening. Later ones get message 2, which carries the
                // constraint ordinal (UnMetered 0, NotRoaming 1, Any 2) and the wrapper, for an
                // immediate state callback.
                if (empty) {
                    updateListening(true);
                } else {
                    handler.obtainMessage(2, constraint.ordinal(), 0, wrapper).sendToTarget();
                }
            }
        }
    }

    void unregisterObserver(NetworkManager.NetworkObserver observer) {
        if (Log2.isLoggable("NetworkMonitor", Log.DEBUG)) {
            Log2.debug("NetworkMonitor", "unregister(" + observer + ")");
        }

        // A throwaway wrapper is enough to find the stored one because of ObserverWrapper.equals.
        final ObserverWrapper wrapper = new ObserverWrapper(observer);
        synchronized (observers) {
            final boolean hadObservers = !observers.isEmpty();
            Collection<Collection<NetworkManager.NetworkObserver>> allObservers = observers.values();
            Collection<NetworkManager.NetworkObserver> observerList;
            // Removes the observer from every constraint list and drops any list that becomes
            // empty, which keeps the empty-map rule.
            for (Iterator<Collection<NetworkManager.NetworkObserver>> i = allObservers.iterator(); i.hasNext(); ) {
                observerList = i.next();
                if (observerList.remove(wrapper)) {
                    if (observerList.isEmpty()) {
                        i.remove();
                    }
                }
            }
            // Listening stops only when this call removed the last observer; unregistering against
            // an already empty map does nothing.
            if (observers.isEmpty() & hadObservers) {
                updateListening(false);
            }
        }
    }

    private void handleObserverAdded(int constrainIndex, Object observerObj) {
        // Exceptions from the constraint lookup or from the observer are logged, not rethrown, so
        // the handler keeps running.
        try {
            NetworkManager.Constraint constraint = NetworkManager.Constraint.values()[constrainIndex];
            // The callback runs on the handler thread without holding the observers lock.
            if (new ConstraintChecker(context, constraint).isSatisfied()) {
                ((NetworkManager.NetworkObserver) observerObj).onNetworkAvailable();
            } else {
                ((NetworkManager.NetworkObserver) observerObj).onNetworkLost();
            }
        } catch (Exception ignored) {
            Log2.warn("NetworkMonitor", "handleObserverAdded()", ignored);
        }
    }

    private void handleNetworkChanged2() {
        Collection<NetworkManager.NetworkObserver> availableList = new ArrayList<NetworkManager.NetworkObserver>();
        Collection<NetworkManager.NetworkObserver> lostList = new ArrayList<NetworkManager.NetworkObserver>();
        synchronized (observers) {
            // Pending messages are dropped because this recheck covers every registered observer,
            // including any whose message 2 is still queued, since observers are added to the map
            // before that message is sent.
            handler.removeMessages(1);
            handler.removeMessages(2);

            // For example, a connected, non-roaming but metered network gives [Any, NotRoaming],
            // so Any and NotRoaming observers go to the available list and UnMetered observers to
            // the lost list.
            final Collection<NetworkManager.Constraint> available = ConstraintChecker.getSatisfiedConstraints(context);

            for (Map.Entry<NetworkManager.Constraint, Collection<NetworkManager.NetworkObserver>> entry : observers.entrySet()) {
                if (available.contains(entry.getKey())) {
                    availableList.addAll(entry.getValue());
                } else {
                    lostList.addAll(entry.getValue());
                }
            }
        }

        if (Log2.isLoggable("NetworkMonitor", Log.DEBUG)) {
            Log2.debug("NetworkMonitor", "notify(" + "available: " + availableList.size() + ", lost: " + lostList.size());
        }

        // Callbacks run after the lock is released and over copied lists, so an observer may
        // register or unregister from inside its callback. One failing observer does not stop the
        // rest.
        for (NetworkManager.NetworkObserver observer : availableList) {
            try {
                observer.onNetworkAvailable();
            } catch (Exception ignored) {
                Log2.warn("NetworkMonitor", "handleNetworkChanged()", ignored);
            }
        }

        // Every available callback is made before any lost callback.
        for (NetworkManager.NetworkObserver observer : lostList) {
            try {
                observer.onNetworkLost();
            } catch (Exception ignored) {
                Log2.warn("NetworkMonitor", "handleNetworkChanged()", ignored);
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:// Notify network change
                handleNetworkChanged2();
                break;
            case 2:// Explicitly notify specific observer.
                final int constraintIndex = msg.arg1;
                Object observerObj = msg.obj;
                handleObserverAdded(constraintIndex, observerObj);
                break;
        }

        return true;
    }
}
