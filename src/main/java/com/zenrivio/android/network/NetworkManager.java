package com.zenrivio.android.network;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The interface that exposes the functionality of network manager.
 * The implementation of NetworkManager is {@link NetworkManagerImpl}.<Br>
 * To capture network connectivity, one can register listener like this.<br>
 * <pre class="prettyprint">
 * ...
 * NetworkManager networkManager = new NetworkManagerDelegate(this);
 * ...
 *
 * networkManager.registerObserver(NetworkManager.Constraint.UnMetered, new MyNetworkObserver());
 * ...
 *
 * private class MyNetworkObserver implements NetworkManager.NetworkObserver
 * {
 *     void onNetworkLost() {
 *     //Network loss from current unmetered constraint will be notified here.
 *     }
 *
 *     void onNetworkAvailable() {
 *     //Network available from current unmetered constraint will be notified here.
 *     }
 * }
 * </pre>
 */
public interface NetworkManager {


    /**
     * Represents the status of a network connection.
     * Any &mdash; Network connectivity is present, regardless of its quality.
     * NotRoaming &mdash; Network connectivity is present and device is not roaming.
     * UnMetered &mdash; Network connectivity is present and unmetered.
     * There is a sequence relation between values.<br> UnMetered &gt; NotRoaming &gt; Any.
     * It means if some state is notified with Unmetered then NotRoaming and Any are also satisifed.
     */
    enum Constraint {
        /**
         * Network connectivity is present and unmetered.
         */
        UnMetered,
        /**
         * Network connectivity is present and device is not roaming.
         */
        NotRoaming,
        /**
         * Network connectivity is present, regardless of its quality.
         */
        Any
    }

    /**
     * The interface that implements callback to notify when network
     * status change. <br>
     * onNetworkLost &mdash; Notify Network loss from registered network constraint<br>
     * onNetworkAvailable &mdash; Notify Network available from registered network constraint<br>
     */
    interface NetworkObserver {
        /**
         * Called from the monitor's handler, never from inside registerObserver. It can repeat
         * with no change in state, because every connectivity event reports again to every
         * registered observer. An exception thrown here is logged and does not stop the other
         * observers from being called.
         */
        void onNetworkLost();

        /**
         * Constraints are nested, so one unmetered, non-roaming network reports this to observers
         * of UnMetered, NotRoaming and Any alike. A newly registered observer is normally told the
         * current state soon after registering, through one of these two methods.
         */
        void onNetworkAvailable();
    }


    /**
     * Obtain connection to given {@code url}.
     *
     * @param url the official url {@link java.net.URL}.
     * @return connection to url {@link java.net.HttpURLConnection}.
     * @exception java.io.IOException
     *             if an I/O error occurs opening the connection.
     */
    HttpURLConnection openConnection2(URL url) throws IOException;


    /**
     * Subscribe for network connectivity notification from given network
     * constraint. This method registers the observer {@link NetworkManager.NetworkObserver}
     * with given constraint {@link Constraint} , to receive network availability or loss callbacks from
     * registered constraint. If observer is already registered with same constraint it is ignored.
     *
     * @param serviceListener notification callback implementation {@link NetworkManager.NetworkObserver}.
     * @param constraint      the interested network constraint.
     */
    void registerObserver(Constraint constraint, NetworkObserver serviceListener);


    /**
     * Un-subscribe previously registered network observer {@link NetworkObserver}.
     *
     * @param serviceListener notification callback implementation {@link NetworkObserver}.
     */
    void unregisterObserver(NetworkObserver serviceListener);


    /**
     * Check if Mobile Data is enabled (using cellular hardware)
     *
     * @return True if enabled, otherwise false
     */
    boolean isMobileDataEnabled2();


    /**
     * Checks whether the active network satisfies the interested network condition.<br>
     * This would be helpful if one need to check the status at that moment synchronously.
     *
     * @return True if enabled, otherwise false.
     * @param constraint NetworkManager.Constraint to retrieve current status {@link NetworkManager.Constraint}.
     */
    boolean isActiveNetworkSatisfied(Constraint constraint);


    /**
     * Check if Wifi is enabled
     *
     * @return True if enabled, otherwise false
     */
    boolean isWifiEnabled2();
}
