/*
 * Maps the action of a received broadcast intent to an EventType and passes that type, with the
 * intent itself, to the core API's onReceive2. The result is returned as a PolicyHolder.
 */
package com.alvavo.csp.services;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.alvavo.csp.CSPTask;
import com.zenrivio.csp.common.api.CspClient;
import com.zenrivio.csp.core.CoreModule;
import com.zenrivio.csp.core.EventType;
import com.zenrivio.csp.core.model.PolicyHolder;

public class CSPSystemEventTask extends CSPTask<PolicyHolder> {

    /**
     * Intent given at construction, read only when doAction runs.
     */
    private final Intent mIntent;

    public CSPSystemEventTask(Context context, Intent intent) {
        super(context);
        mIntent = intent;
    }

    @Override
    protected PolicyHolder doAction(CspClient client) {
        // INITIALIZE stays for any other action, including a null one, because each equals call is
        // made on the constant.
        EventType eventType = EventType.INITIALIZE;
        String intentAction = mIntent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intentAction)) {
            eventType = EventType.NETWORK_AVAILABLE;
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intentAction)) {
            eventType = EventType.DEVICE_REBOOT;
        } else if (Intent.ACTION_LOCALE_CHANGED.equals(intentAction)) {
            eventType = EventType.LOCALE_CHANGE;
        }

        return (PolicyHolder) CoreModule.api.onReceive2(client, eventType, mIntent, null);
    }

}
