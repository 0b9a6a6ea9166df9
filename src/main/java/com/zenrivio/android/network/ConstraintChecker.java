/*
 * Reads the active network from ConnectivityManager and tests it against the three Constraint
 * levels. getSatisfiedConstraints lists every level the current network meets, which
 * NetworkMonitor uses to sort observers into available and lost. isSatisfied answers for the
 * single constraint given to an instance. Both report nothing satisfied when there is no active
 * network or it is not connected.
 */
package com.zenrivio.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Queries the network to determine if it matches the given constraint.
 */
final class ConstraintChecker {
    private final Context appContext;
    private final NetworkManager.Constraint constraint;

    ConstraintChecker(Context context, NetworkManager.Constraint constraint) {
        // Keeping the application context avoids holding a shorter-lived context, such as an
        // Activity, for the life of this checker.
        this.appContext = context.getApplicationContext();
        this.constraint = constraint;
    }

    /**
     * Determines the set of strongest network constraints supported by the network.
     */
    static Collection<NetworkManager.Constraint> getSatisfiedConstraints(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager)context.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A missing or disconnected network falls through to the empty list, so no constraint is
        // reported, not even Any.
        if ((networkInfo != null) && networkInfo.isConnected()) {
            final NetworkManager.Constraint[] values = NetworkManager.Constraint.values();
            final Collection<NetworkManager.Constraint> result = new ArrayList<NetworkManager.Constraint>(values.length);
            result.add(NetworkManager.Constraint.Any);
            // UnMetered is only tested when not roaming, so the list grows in order: roaming gives
            // [Any], and a non-roaming unmetered Wi-Fi network gives [Any, NotRoaming, UnMetered].
            if (!networkInfo.isRoaming()) {
                result.add(NetworkManager.Constraint.NotRoaming);
                if (Build.VERSION.SDK_INT >= 16) {
                    if (!connectivityManager.isActiveNetworkMetered())  {
                        result.add(NetworkManager.Constraint.UnMetered);
                    }
                } else {
                    // Before API 16 there is no metered query, so Wi-Fi and Ethernet count as
                    // unmetered and every other type counts as metered.
                    final int type = networkInfo.getType();
                    if ((ConnectivityManager.TYPE_WIFI == type) || (ConnectivityManager.TYPE_ETHERNET == type)) {
                        result.add(NetworkManager.Constraint.UnMetered);
                    }
                }
            }


            return result;
        }
        return Collections.emptyList();
    }

    boolean isSatisfied() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if ((networkInfo == null) || !networkInfo.isConnected()) {
            return false;
        }

        // Any reaches the default branch, so it holds for any connected network. UnMetered is
        // decided here without looking at roaming, whereas getSatisfiedConstraints only lists it
        // for a non-roaming network.
        switch (constraint) {
            case UnMetered:
                if (Build.VERSION.SDK_INT >= 16) {
                    return !connectivityManager.isActiveNetworkMetered();
                } else {
                    final int type = networkInfo.getType();
                    return (ConnectivityManager.TYPE_WIFI == type) || (ConnectivityManager.TYPE_ETHERNET == type);
                }
            case NotRoaming:
                return !networkInfo.isRoaming();
            default:
                return true;
        }
    }
}
