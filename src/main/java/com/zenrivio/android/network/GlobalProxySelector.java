/*
 * Routes JVM-wide proxy selection and proxy authentication through the proxy host, port, type and
 * credentials kept in the "global.network" settings. install makes an instance the default
 * ProxySelector and keeps the previous default as a fallback; the constructor also sets the
 * default Authenticator. select and the authenticator both lazily rebuild the cached proxy fields
 * under the instance lock. onStorageChanged marks that cache stale, so edits take effect on the
 * next lookup.
 */
package com.zenrivio.android.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Configures the {@link java.net.ProxySelector} with details from
 * the {@link StorageManagerDelegate}.
 */
final class GlobalProxySelector extends ProxySelector implements EditableStorage.ChangeListener {

    /**
     * The selector that was the default before install; select defers to it whenever no proxy is
     * configured.
     */
    private final ProxySelector defaultSelector;
    private final EditableStorage settings;


    /**
     * False makes validateProxySettings rebuild proxyAddress, proxyAuth and proxyList; all four
     * fields are guarded by this instance's monitor.
     */
    private boolean settingsLoaded = false;
    private InetSocketAddress proxyAddress;
    private PasswordAuthentication proxyAuth;
    private List<Proxy> proxyList;

    private GlobalProxySelector(Context context, ProxySelector defaultSelector) {
        this.defaultSelector = defaultSelector;
        this.settings = (EditableStorage)new StorageManagerDelegate(context).getStorage("global.network");
        this.settings.addListener(this);
        // This replaces the process-wide Authenticator, so every authentication request in the JVM
        // goes through ProxyAuthenticator.
        Authenticator.setDefault(new ProxyAuthenticator());
    }

    private final class ProxyAuthenticator extends Authenticator {
        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            final PasswordAuthentication auth;

            // Only proxy challenges are answered, and server challenges get null. The requesting
            // address is preferred, and the host name is used when that address is null.
            if (Authenticator.RequestorType.PROXY == getRequestorType()) {
                final InetAddress addr = getRequestingSite();
                final int port = getRequestingPort();
                final InetSocketAddress proxy = (addr != null)
                        ? new InetSocketAddress(addr, port)
                        : new InetSocketAddress(getRequestingHost(), port);

                auth = findPasswordAuthentication(proxy);
            } else {
                auth = null;
            }

            return auth;
        }
    }

    private PasswordAuthentication findPasswordAuthentication(final InetSocketAddress proxy) {
        synchronized (this) {
            validateProxySettings();
            // Credentials go only to the configured proxy; a challenge from the same host on a
            // different port, for example, gets null.
            return (null != proxyAuth) && proxy.equals(proxyAddress)
                    ? proxyAuth
                    : null;
        }
    }



    /**
     * Updates the caches from the latest settings.
     */
    private void validateProxySettings() {
        // Callers must hold the instance lock. The fields are cleared before reading so that any
        // failure below leaves no proxy configured.
        if (!settingsLoaded) {
            proxyAddress = null;
            proxyAuth = null;
            proxyList = null;
            try {
                final String proxyAddr = settings.getString(NetworkManagerImpl.STORAGE_KEY_PROXY_HOST, null);
                // An empty or missing host means no proxy, so select falls back to the previous
                // default selector.
                if (!TextUtils.isEmpty(proxyAddr)) {
                    // Proxy.Type.valueOf throws for an unknown stored name; the exception is
                    // caught below and the cache stays empty. A DIRECT type is treated like no
                    // proxy.
                    final Proxy.Type proxyType = Proxy.Type.valueOf(settings
                            .getString(NetworkManagerImpl.STORAGE_KEY_PROXY_TYPE, Proxy.Type.HTTP.toString()));
                    if (Proxy.Type.DIRECT != proxyType) {
                        final int proxyPort = settings.getInt2(NetworkManagerImpl.STORAGE_KEY_PROXY_PORT, 0);
                        // A missing port reads as 0. The InetSocketAddress(String, int)
                        // constructor tries to resolve the host, and an out-of-range port throws,
                        // which is caught below.
                        proxyAddress = new InetSocketAddress(proxyAddr, proxyPort);

                        proxyList = new ArrayList<Proxy>(1);
                        proxyList.add(new Proxy(proxyType, proxyAddress));

                        final String proxyUsername = settings.getString(NetworkManagerImpl.STORAGE_KEY_PROXY_USERNAME,
                                null);
                        final String proxyPassword = settings.getString(NetworkManagerImpl.STORAGE_KEY_PROXY_PASSWORD,
                                null);
                        // Credentials are kept only when both the username and the password are
                        // non-empty.
                        if (!TextUtils.isEmpty(proxyUsername) && !TextUtils.isEmpty(proxyPassword)) {
                            proxyAuth = new PasswordAuthentication(proxyUsername, proxyPassword.toCharArray());
                        }
                    }
                }
            } catch (Exception ex) {
                Log2.warn("GlobalProxySelector", "validateProxySettingsLocked()", ex);
            }

            // Set even after a failure, so a bad setting is not re-read on every lookup; it is
            // read again only after one of the proxy keys changes.
            settingsLoaded = true;
        }
    }

    public static synchronized void install(Context context) {
        final ProxySelector defaultSelector = ProxySelector.getDefault();
        // Repeated calls do not wrap one instance inside another.
        if (!(defaultSelector instanceof GlobalProxySelector)) {
            ProxySelector.setDefault(new GlobalProxySelector(context, defaultSelector));
        }
    }

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException e) {
        // Failures are only logged and are not passed on to defaultSelector.
        if (Log2.isLoggable("GlobalProxySelector", Log.DEBUG)) {
            Log2.debug("GlobalProxySelector", "connectFailed(" + uri + "), proxy = " + sa, e);
        }
    }

    @Override
    public List<Proxy> select(URI uri) {
        synchronized (this) {
            validateProxySettings();

            return (proxyList != null)
                    ? proxyList
                    : defaultSelector.select(uri);
        }
    }

    @Override
    public void onStorageChanged(final EditableStorage storage, final String key) {
        // Other keys in the same storage, such as the timeouts, leave the cache alone.
        if (NetworkManagerImpl.STORAGE_KEY_PROXY_TYPE.equals(key) ||
                NetworkManagerImpl.STORAGE_KEY_PROXY_HOST.equals(key) ||
                NetworkManagerImpl.STORAGE_KEY_PROXY_PORT.equals(key) ||
                NetworkManagerImpl.STORAGE_KEY_PROXY_USERNAME.equals(key) ||
                NetworkManagerImpl.STORAGE_KEY_PROXY_PASSWORD.equals(key)) {
            synchronized (this) {
                settingsLoaded = false;
            }
        }
    }

}
