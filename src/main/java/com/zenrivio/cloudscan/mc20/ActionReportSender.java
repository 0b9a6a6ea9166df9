package com.zenrivio.cloudscan.mc20;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the reports waiting to be sent: infection reports (sent by InfectionReportSender) and
 * action reports (sent by CloudReportSync).
 */
public class ActionReportSender {
    private static ActionReportSender instance = null;
    private final Context context;
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    private ActionReportSender(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("cloudscan_reports", Context.MODE_PRIVATE);
    }

    public static synchronized ActionReportSender getInstance(Context context) {
        if (instance == null) {
            instance = new ActionReportSender(context);
        }
        return instance;
    }

    private <T> List<T> load(String key, TypeToken<List<T>> type) {
        List<T> list = gson.fromJson(prefs.getString(key, "[]"), type.getType());
        return (list == null) ? new ArrayList<T>() : list;
    }

    public synchronized List<InfectionReport> getInfectionReports() {
        return load("infections", new TypeToken<List<InfectionReport>>() { });
    }

    public synchronized void saveInfectionReports(List<InfectionReport> reports) {
        List<InfectionReport> all = getInfectionReports();
        all.addAll(reports);
        prefs.edit().putString("infections", gson.toJson(all)).commit();
    }

    /**
     * Drops the reports that were sent (equal in app and detection).
     */
    public synchronized void deleteInfectionReports(List<InfectionReport> sent) {
        List<InfectionReport> all = getInfectionReports();
        List<InfectionReport> keep = new ArrayList<InfectionReport>();
        for (InfectionReport r : all) {
            boolean found = false;
            for (InfectionReport s : sent) {
                if (gson.toJson(r).equals(gson.toJson(s))) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                keep.add(r);
            }
        }
        prefs.edit().putString("infections", gson.toJson(keep)).commit();
    }

    public ScanResult2 getScanResult(String packageName, int maxAgeDays) {
        return ScanResultStore.getInstance(context).getScanResult(packageName, maxAgeDays);
    }

    synchronized List<ActionReport> getActionReports() {
        return load("actions", new TypeToken<List<ActionReport>>() { });
    }

    synchronized void clearActionReports() {
        prefs.edit().remove("actions").commit();
    }

    /**
     * Queues the action reports for the next sync.
     *
     * @return the number of reports waiting.
     */
    public synchronized long send(List<ActionReport> reports) {
        List<ActionReport> all = getActionReports();
        for (ActionReport r : reports) {
            r.time = System.currentTimeMillis();
            all.add(r);
        }
        prefs.edit().putString("actions", gson.toJson(all)).commit();
        return all.size();
    }
}
