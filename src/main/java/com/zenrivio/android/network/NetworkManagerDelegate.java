/*
 * Forwards every NetworkManager call to the implementation registered with FrameworkManager under
 * NETWORK_MANAGER_SERVICE. When no implementation was found, it falls back to a plain connection,
 * a logged no-op or false. The first instance that finds the implementation stores it in a static
 * field, so later instances skip the lookup.
 */
package com.zenrivio.android.network;

import android.content.Context;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.framework.FrameworkManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The delegate that redirects functional calls to
 * NetworkManager framework module.
 */
public final class NetworkManagerDelegate implements NetworkManager {
    /**
     * Null when no implementation was found at construction; each method checks it and takes its
     * fallback path.
     */
    private NetworkManager delegate;
    /**
     * Volatile, so an implementation stored by one thread is seen by constructors running on other
     * threads.
     */
    private static volatile NetworkManager sharedImplementation;


    /**
     * Constructor for {@code NetworkManagerDelegate}
     *
     * @param context Application context.
     */
    public NetworkManagerDelegate(final Context context) {
        delegate = sharedImplementation;
        // While the shared field is still null, each new instance repeats the lookup, so an
        // implementation registered later is picked up by later instances.
        if (delegate == null) {
            //Get network manager implementation
            final FrameworkManager fwmgr = FrameworkManager.getInstance(context);
            delegate = (NetworkManager) fwmgr.findItem(NetworkManagerImpl.NETWORK_MANAGER_SERVICE);
            if (delegate != null) {
                sharedImplementation = delegate;
            } else {
                Log2.warn("NetworkManagerDelegate", "Implementation not found.");
            }
        }
    }

    @Override
    public HttpURLConnection openConnection2(URL url) throws IOException {
        if (delegate != null) {
            return delegate.openConnection2(url);
        } else {
            Log2.warn("NetworkManagerDelegate", "openConnection() returning native connection.");
            // The cast assumes an http or https URL, and the connection gets none of the
            // configured timeouts or wrapping.
            return (HttpURLConnection) url.openConnection();
        }
    }

    @Override
    public void registerObserver(Constraint constraint, NetworkObserver callback) {
        if (delegate != null) {
            delegate.registerObserver(constraint, callback);
        } else {
            Log2.warn("NetworkManagerDelegate", "registerNetworkObserver() do nothing.");
        }
    }

    @Override
    public void unregisterObserver(NetworkObserver callback) {
        if (delegate != null) {
            delegate.unregisterObserver(callback);
        } else {
            Log2.warn("NetworkManagerDelegate", "unregisterNetworkObserver() do nothing.");
        }
    }

    @Override
    public boolean isMobileDataEnabled2() {
        if (delegate != null) {
            return delegate.isMobileDataEnabled2();
        } else {
            Log2.warn("NetworkManagerDelegate", "isMobileDataEnabled() returning false.");
            // Here false stands for unknown as well as disabled, and the same holds for the other
            // boolean fallbacks.
            return false;
        }
    }

    @Override
    public boolean isActiveNetworkSatisfied(Constraint constraint) {
        if (delegate != null) {
            return delegate.isActiveNetworkSatisfied(constraint);
        } else {
            Log2.warn("NetworkManagerDelegate", "isActiveNetworkSatisfied() returning false.");
            return false;
        }
    }

    @Override
    public boolean isWifiEnabled2() {
        if (delegate != null) {
            return delegate.isWifiEnabled2();
        } else {
            Log2.warn("NetworkManagerDelegate", "isWifiEnabled() returning false.");
            return false;
        }
    }


}
