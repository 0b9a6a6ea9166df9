package com.zenrivio.android.network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens the connections of the network manager.
 */
final class ConnectionOpener {
    private ConnectionOpener() {
    }

    static URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
