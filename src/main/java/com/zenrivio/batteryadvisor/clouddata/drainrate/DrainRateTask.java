/*
 * Fetches the device's drain statistics off the caller's path and turns them into three
 * thresholds. execute queues a traced job on TaskExecutor; the job calls DrainRateFetcher, parses
 * mean and stdDev, and only when parsing succeeds writes the high, mid and low rates to RankStats
 * and sets the ba_drain_rate_lookup_first flag in the ba.drainrate.lookup storage. The rates and
 * the parsed flag are instance fields shared by parseResponse and fetchAndStore.
 */
package com.zenrivio.batteryadvisor.clouddata.drainrate;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableRunnable;
import com.zenrivio.android.settings.EditableStorage;
import com.zenrivio.android.settings.StorageManagerDelegate;
import com.zenrivio.batteryadvisor.clouddata.CloudRequest;
import com.zenrivio.batteryadvisor.clouddata.DrainRateCallback;
import com.zenrivio.batteryadvisor.rank.apps.RankStats;

import org.json.JSONException;
import org.json.JSONObject;

public class DrainRateTask implements DrainRateCallback {
    private Context context;
    private float drainRateHigh;
    private float drainRateMid;
    private float drainRateLow;
    /**
     * Set by parseResponse and read right after by fetchAndStore to decide whether anything is
     * stored.
     */
    private boolean parsed;

    public DrainRateTask(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * High is one standard deviation above the mean, mid three quarters of one above it, low the
     * mean itself; mean 2.0 and stdDev 0.4 give 2.4, 2.3 and 2.0.
     */
    private void computeRates(double mean, double stdDev) {
        drainRateHigh = (float) (mean + stdDev);
        drainRateMid = (float) (mean + (stdDev * 0.75));
        drainRateLow = (float) mean;
    }

    /**
     * If the JSON is bad, the rates keep their earlier values (0 on a new instance), and
     * fetchAndStore does not store them.
     */
    private void parseResponse(String str) {
        // Cleared first so a failure on this call is not masked by an earlier success.
        parsed = false;
        try {
            JSONObject json = new JSONObject(str);
            computeRates(json.getDouble("mean"), json.getDouble("stdDev"));
            // Reached only when both fields were read, because getDouble throws before this line
            // otherwise.
            parsed = true;

            if (Log2.isLoggable("BatteryDataTask", 3)) {
                Log2.debug("BatteryDataTask",
                        "mDrainRateHight=" + drainRateHigh + ";mDrainRateMid="
                                + drainRateMid + ";mDrainRateLow="
                                + drainRateLow);
            }
        } catch (JSONException e) {
            Log2.debug("BatteryDataTask", "jsonToObj", e);
        }
    }

    private void fetchAndStore(CloudRequest request) {
        String str = DrainRateFetcher.fetch(context, request);
        // A null body means the fetch failed; nothing is stored and the lookup flag is left as it
        // was.
        if (str != null) {
            if (Log2.isLoggable("BatteryDataTask", Log.DEBUG)) {
                Log2.debug("BatteryDataTask", str);
            }
            parseResponse(str);
            if (!parsed) {
                return;
            }

            if (Log2.isLoggable("BatteryDataTask", 3)) {
                Log2.debug("BatteryDataTask", "drainRateHight=" + drainRateHigh
                        + ";drainRateMid=" + drainRateMid + ";drainRateLow="
                        + drainRateLow);
            }

            // put to static rankstates
            RankStats.putFloat(context, "drain_rate_hight",
                    drainRateHigh);
            RankStats.putFloat(context, "drain_rate_mid", drainRateMid);
            RankStats.putFloat(context, "drain_rate_low", drainRateLow);

            StorageManagerDelegate storageManagerDelegate = new StorageManagerDelegate(
                    context);
            EditableStorage storage = (EditableStorage) storageManagerDelegate
                    .getStorage("ba.drainrate.lookup");
            // Set only after a response that parsed.
            storage.getEditor()
                    .putBoolean("ba_drain_rate_lookup_first", true)
                    .commit();
        }
    }

    @Override
    public void execute(final CloudRequest request) {
        final String category = "BA";
        final String tag = "cloud";
        // The fetch and store run inside this TraceableRunnable submitted to TaskExecutor under
        // category BA and tag cloud.
        TaskExecutor.submit(new TraceableRunnable(category, tag) {
            @Override
            public void run() {
                if (Log2.isLoggable("BatteryDrain", 0))
                    Log2.debug("BatteryDrain", "execute run!");
                fetchAndStore(request);
            }
        });
    }

}
