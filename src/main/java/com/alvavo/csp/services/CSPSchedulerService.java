/*
 * Command service that starts the app-info request through CSPUtility for every request it
 * handles, whatever the intent holds. It offers no binding.
 */
package com.alvavo.csp.services;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.alvavo.csp.CSPUtility;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.commandService.CommandServiceBase;

public class CSPSchedulerService extends CommandServiceBase {

    private static final String TAG = "SchedulerService";

    private static void initiateGetAppInfoTask(Context context) {
        Log2.info(TAG, "Starting getAppInfo");
        CSPUtility.invokeGetAppInfo(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A null binder means clients cannot bind to this service.
        return null;
    }

    @Override
    protected void handleRequest(Intent intent) {
        Context context = getApplicationContext();
        // When no application context is available, the request is dropped with no log.
        if (context != null) {
            initiateGetAppInfoTask(context);
        }
    }
}
