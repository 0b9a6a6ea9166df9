package com.zenrivio.sm;

import android.content.Context;
import android.content.Intent;

import com.ixsarix.managers.LocationUtil;
import com.lorberia.service.GeoResolverService;
import com.lorberia.service.WearableListenerRegistry;
import com.zenrivio.sm.commands.WearableStatusCommand;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.StateManager;

import org.json.JSONArray;

/**
 * The app's wearable listener. A watch's connection state goes to the server in a
 * WearableStatusCommand, with the on-access scan, WiFi protection and premium states. A
 * disconnection also asks for the phone's location, which LocationUtil hands back through
 * onMessage and GeoResolverService turns into the disconnect address.
 */
public class WearableStatusListener implements WearableListenerRegistry.EventListener {

    private final Context context;

    public WearableStatusListener(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onMessage(String messagePath) {
        context.startService(new Intent(context, GeoResolverService.class).putExtra("loc", messagePath));
    }

    @Override
    public void onPayload(JSONArray jsonArray) {
        int wp = MSSComponentConfig.EWiFiProtection.isEnabled(context)
                && StateManager.getInstance(context).isUserSelectedWifiProtectionOn() ? 1 : 0;
        int oasMode = MSSComponentConfig.EVSM.isEnabled(context) ? 1 : 2;
        int pc = MSSComponentConfig.EWS.isPremium(context) ? 1 : 0;
        new WearableStatusCommand(context, jsonArray, wp, oasMode, pc).sendCommand(null);
        if ("0".equals(jsonArray.optJSONObject(0).optString("st"))) {
            new LocationUtil(context).start();
        }
    }
}
