/*
 * Turns network-available callbacks into synthetic connectivity intents and feeds them to
 * BroadcastTask, so they share its debounced connectivity path. Network loss triggers nothing.
 */
package com.zenrivio.cloudscan.mc20;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.network.NetworkManager;

public class NetworkObserver implements NetworkManager.NetworkObserver {
    
    private Context context;
    
    public NetworkObserver(Context context) {
        this.context = context;
    }

    @Override
    public void onNetworkAvailable() {
        if (Log2.isLoggable("CloudScanNetworkObserver", Log.DEBUG)) {
            Log2.debug("CloudScanNetworkObserver", "onConnectivityChanged");
        }
        
        // For CloudScanner
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The extra holds the negated connection check, matching how BroadcastTask reads
        // EXTRA_NO_CONNECTIVITY.
        intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !NetworkUtils.isNetworkConnected(context));
        BroadcastTask.start(context, intent);
    }

    
    @Override
    public void onNetworkLost() {
    }

}
