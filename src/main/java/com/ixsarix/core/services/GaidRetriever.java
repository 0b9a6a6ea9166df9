package com.ixsarix.core.services;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableRunnable;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.core.WsConfig;

/**
 * Retrieves GAID and AFID, and stores them when they change.
 */
public class GaidRetriever {

    private Context context;

    private String storedGaid = "";
    private String storedAfid = "";
    private String appsFlyerId = "";
    private String advertId = "";

    public GaidRetriever(Context context) {
        // Only the application context is kept, so a caller's activity is not retained.
        this.context = context.getApplicationContext();
    }

    private void loadStored() {
        storedAfid = PreferenceUtils.getString(context,
                "afid");

        storedGaid = PreferenceUtils.getString(context,
                "gaid");
        if (Log2.isLoggable("GaidRetriever", Log.DEBUG)) {
            Log2.debug("GaidRetriever", "mAfidStored = " + storedAfid);
            Log2.debug("GaidRetriever", "mGaidStored = " + storedGaid);
        }
    }

    private void fetchIds() {
        appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
        if (Log2.isLoggable("GaidRetriever", Log.DEBUG))
            Log2.debug("GaidRetriever", "appsFlyerId = " + appsFlyerId);

        AdvertisingIdClient.Info advertInfo = null;
        try {
            advertInfo = AdvertisingIdClient.getAdvertisingIdInfo
                    (context);
        } catch (Exception e) {
            Log2.error("GaidRetriever", "", e);
        }

        // If the lookup threw, advertInfo is null, the NullPointerException is caught and advertId
        // keeps its previous value.
        try {
            advertId = advertInfo.getId();
        } catch (NullPointerException e) {
            Log2.error("GaidRetriever", "", e);
        }
        if (Log2.isLoggable("GaidRetriever", Log.DEBUG)) {
            Log2.debug("GaidRetriever", "advertId = " + advertId);
        }
    }

    private void sendUserUpdate() {
        Command command = CommandManager.getInstance(context).createCommand("UU");
        // createCommand can return null for "UU", and then nothing is sent.
        if (command != null) {
            CommandManager.getInstance(context).executeCommand(command, null);
        }
    }

    /**
     * @return if anything changed
     */
    private boolean storeIfChanged() {
        boolean sendUU = false;
        // Empty fetched values never overwrite stored ones. A value is written only when non-empty
        // and different from what is stored.
        if (!TextUtils.isEmpty(advertId) && !advertId.equals(storedGaid)) {
            WsConfig.putString(context, "gaid", advertId);
            sendUU = true;
            if (Log2.isLoggable("GaidRetriever", Log.DEBUG)) {
                Log2.debug("GaidRetriever", "stored Gaid = " + advertId);
            }
        }
        if (!TextUtils.isEmpty(appsFlyerId) && !appsFlyerId.equals(storedAfid)) {
            WsConfig.putString(context, "afid", appsFlyerId);
            sendUU = true;
            if (Log2.isLoggable("GaidRetriever", Log.DEBUG)) {
                Log2.debug("GaidRetriever", "stored Afid = " + appsFlyerId);
            }
        }
        return sendUU;
    }

    /**
     * All work runs on TaskExecutor. AdvertisingIdClient.getAdvertisingIdInfo must not be called
     * on the main thread.
     */
    public void sync() {
        TaskExecutor.execute(new TraceableRunnable("GaidRetriever",
                "Sync GAID AFID") {
            @Override
            public void run() {
                loadStored();
                fetchIds();
                boolean sendUU = storeIfChanged();
                // A user update is sent only when an ID changed and the device is activated.
                if (sendUU) {
                    StateManager stateManager = StateManager.getInstance(context);
                    if (stateManager.isActivated()) {
                        sendUserUpdate();
                    }
                }
            }
        });
    }
}
