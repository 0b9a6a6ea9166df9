/*
 * Implements NetworkManager as a framework item. It opens HTTP connections with timeouts taken
 * from the "global.network" settings, optionally wrapped for constraint checks and logging.
 * Observer registration goes to a NetworkMonitor this instance owns, and each constraint query
 * builds a fresh ConstraintChecker. reload installs the GlobalProxySelector that reads the proxy
 * keys defined here.
 */
package com.zenrivio.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.framework.BaseFrameworkItem;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.android.utils.ReflectionUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * The implementation of NetworkManager.
 * This takes responsibility to opening http connection and tracking network connectivity.
 */
public class NetworkManagerImpl extends BaseFrameworkItem implements NetworkManager {

    //Constants
    public final static String NETWORK_MANAGER_SERVICE = "mfe.network";
    private static final String TAG = "NetworkManagerImpl";

    /**
     * One monitor per instance; it holds every observer registered through this manager.
     */
    private final NetworkMonitor monitor;

    /**
     * Keys in the "global.network" storage that GlobalProxySelector reads; changing any of them
     * makes it reload its proxy cache.
     */
    static final String STORAGE_KEY_PROXY_HOST = "proxy_host";
    static final String STORAGE_KEY_PROXY_PORT = "proxy_port";
    static final String STORAGE_KEY_PROXY_PASSWORD = "proxy_pwd";
    static final String STORAGE_KEY_PROXY_TYPE = "proxy_type";
    static final String STORAGE_KEY_PROXY_USERNAME = "proxy_user";


    public NetworkManagerImpl(Context context) {
        super(context);
        monitor = new NetworkMonitor(context);
    }

    /**
     * Opens a connection to the given URL and applies the configured connect and read timeouts.
     * The connection is wrapped when a constraint is given, logging is enabled or
     * network usage tracing is enabled.
     *
     * @return The HTTP URL connection
     * @throws IOException
     **/
    private HttpURLConnection openObservedConnection(URL url,
                                                     ConstraintChecker constraint, boolean enableLogging) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) ConnectionOpener.openConnection(url);
        EditableStorage networkSettings = (EditableStorage)new
                StorageManagerDelegate(getContext()).getStorage("global.network");

        int connectionTimeout;
        // Settings are read on every call, so a changed timeout applies to the next connection. A
        // missing key gives -1, and zero or negative values keep the connection's own default; for
        // example, conn_timeout 15000 sets a 15-second connect timeout.
        connectionTimeout = networkSettings.getInt2("conn_timeout", -1);
        if (connectionTimeout > 0) {
            connection.setConnectTimeout(connectionTimeout);
        }

        connectionTimeout = networkSettings.getInt2("so_timeout", -1);
        if (connectionTimeout > 0) {
            connection.setReadTimeout(connectionTimeout);
        }

        // With no constraint, no logging and tracing off, the raw connection is returned
        // unwrapped.
        if ((constraint != null) || (enableLogging) || NetworkUsageTracer.isEnabled()) {
            // HTTPS and plain HTTP connections are wrapped by separate classes, chosen by the
            // runtime type of the opened connection.
            if (connection instanceof HttpsURLConnection) {
                connection = new ProxyHttpsURLConnection((HttpsURLConnection) connection, constraint, enableLogging);
            } else {
                connection = new ProxyHttpURLConnection(connection, constraint, enableLogging);
            }
        }

        return connection;
    }

    /**
     * Open Connection directly calls the openObservedConnection without callback.
     */
    @Override
    public HttpURLConnection openConnection2(URL url) throws IOException {
        // No constraint and no logging are passed, so the result is wrapped only when
        // NetworkUsageTracer is enabled.
        return openObservedConnection(url, null, false);
    }


    @Override
    public void registerObserver(Constraint constraint, NetworkObserver observer) {
        monitor.registerObserver(constraint, observer);
    }

    @Override
    public void unregisterObserver(NetworkObserver observer) {
        monitor.unregisterObserver(observer);
    }

    @Override
    public boolean isMobileDataEnabled2() {
        boolean result = false;
        try {
            ConnectivityManager connectManager = (ConnectivityManager)
                    getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // getMobileDataEnabled is called by name through reflection. Any failure gives false,
            // including a null result that throws when unboxed.
            result = (Boolean) ReflectionUtils.invokeMethod(connectManager, "getMobileDataEnabled",
                    null);

        } catch (Exception ignored) {
            Log2.warn(TAG, "isMobileDataEnabled()", ignored);
            result = false;
        }
        return result;
    }

    /* @param constraint
     * @return true, if active network constraint is matching with
     *         available network.
     */
    @Override
    public boolean isActiveNetworkSatisfied(Constraint constraint) {
        // A new checker is built per call, so the answer reflects the network at this moment.
        return new ConstraintChecker(getContext(), constraint).isSatisfied();
    }

    @Override
    public void reload() {
        // install does nothing if a GlobalProxySelector is already the default, so repeated
        // reloads keep a single instance.
        GlobalProxySelector.install(getContext());
        super.reload();
    }

    @Override
    public String getName2() {
        return NETWORK_MANAGER_SERVICE;
    }

    @Override
    public boolean isWifiEnabled2() {
        WifiManager wifi = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        // A null WifiManager reads as disabled. The result tells whether the Wi-Fi radio is on,
        // not whether it is connected.
        return wifi != null && wifi.isWifiEnabled();

    }
}
