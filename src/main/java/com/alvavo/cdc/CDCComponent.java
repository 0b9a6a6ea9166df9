/*
 * Component named "cdc" that, once initialized, listens for network availability. When the EULA is
 * accepted, it notifies CSP of a connectivity change and may retry fetching app info. initialize
 * must run first, since only it registers this object as an observer. The lost, reset and
 * low-memory callbacks do nothing.
 */
package com.alvavo.cdc;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.alvavo.csp.CSPUtility;
import com.alvavo.policy.PolicyManager;
import com.alvavo.csp.services.CSPSystemEventTask;
import com.zenrivio.android.component.Component;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.network.NetworkManager;
import com.zenrivio.android.network.NetworkManagerDelegate;

public class CDCComponent implements Component, NetworkManager.NetworkObserver {
    
    /**
     * Application context derived from whatever context the constructor receives; every later call
     * uses it.
     */
    private Context appContext = null;

    public CDCComponent(Context context, AttributeSet paramSet) {
        appContext = context.getApplicationContext();
    }      

    @Override
    public String getName() {
        return "cdc";
    }

    @Override
    public void initialize() {
        NetworkManagerDelegate l_NetworkMgrDelegate = new NetworkManagerDelegate(appContext);
        // Registration happens here and not in the constructor, so network callbacks reach this
        // component only after initialize has run.
        l_NetworkMgrDelegate.registerObserver(NetworkManager.Constraint.Any, this);
    }

    @Override
    public void reset() {
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onNetworkAvailable() {
        PolicyManager l_PolicyMgr = PolicyManager.getInstance2(appContext);
        // Nothing is sent to CSP until the EULA has been accepted.
        if(!l_PolicyMgr.isEulaAccepted())
            return;
        
        Log2.debug("CDCComponent", "CSP get the network change event!");
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {          
            //notify CSP of the connectivity change
            new CSPSystemEventTask(appContext, new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).execute();  
            
            //invoking get app info if csp client id is not present and retries are left
            if (isNetworkConnected(cm)) {
                // App info is requested only when no client id is stored and the retry counter is
                // above zero. For example, with an empty id and 3 retries left the call is made;
                // with 0 left it is skipped.
                if (TextUtils.isEmpty(l_PolicyMgr.getClientId()) && l_PolicyMgr.getAppInfoRetriesLeft() > 0) {
                    CSPUtility.invokeGetAppInfo(appContext);    
                }         
            }
        }
    }
    
    private boolean isNetworkConnected(ConnectivityManager a_cm) {
        NetworkInfo l_NetworkInfo = a_cm.getActiveNetworkInfo();
        // A missing active network is treated as DISCONNECTED, so the method returns false. Only
        // the CONNECTED state yields true, so CONNECTING counts as not connected.
        NetworkInfo.State l_NetworkState = (null == l_NetworkInfo) ? NetworkInfo.State.DISCONNECTED : l_NetworkInfo.getState();
        return ((null != l_NetworkState) && (NetworkInfo.State.CONNECTED == l_NetworkState));
    }
    
    @Override
    public void onNetworkLost() {
    }        
}
