package com.zenrivio.datareport.reporter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zenrivio.datamonetization.storage.EventDatabase;
import com.zenrivio.datamonetization.storage.RetentionManager;
import com.zenrivio.datamonetization.util.EventEncryptor;
import com.zenrivio.datareport.DataReportChecker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records the user's app installs, updates and removals as data monetization events, while the
 * consent gate is open. Each event is stored encrypted under the day it happened.
 */
public class DataReportManager extends BroadcastReceiver {

    private final Context context;

    public DataReportManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public void initialize() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        context.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getData() != null) {
            record(intent.getAction(), intent.getData().getSchemeSpecificPart());
        }
    }

    /**
     * @return whether the event was stored
     */
    public boolean record(String action, String packageName) {
        if (!DataReportChecker.isEnabled(context)) {
            return false;
        }
        try {
            JSONObject event = new JSONObject();
            event.put("action", action);
            event.put("package", packageName);
            event.put("time", System.currentTimeMillis());
            String encrypted = EventEncryptor.encrypt(event.toString().getBytes("UTF-8"));
            if (encrypted == null) {
                return false;
            }
            EventDatabase database = new EventDatabase(context);
            database.initHelper();
            database.insertEvent(encrypted.getBytes("UTF-8"), new RetentionManager().startOfDayMillis());
            return true;
        } catch (JSONException | java.io.UnsupportedEncodingException e) {
            return false;
        }
    }
}
