/*
 * Detects MAC changes in the IPv6 neighbor table of one Wi-Fi connection. The table comes from
 * running a shell command, by default "ip -6 n", and each output line is parsed into an IP-to-MAC
 * pair. The first call, or the first call on a new SSID/BSSID, stores the table as a baseline.
 * Later calls on the same network load a fresh table, diff it against the baseline and return a
 * NeighborSpoofingRisk listing the entries whose MAC changed. The baseline, SSID, BSSID and last
 * result are shared under lock with the NeighborSpoofingMonitor subclass and its check task.
 */
package com.zenrivio.android.wifi.impl.monitor;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.wifi.credential.BasicCredentials;
import com.zenrivio.android.wifi.impl.Utils.WifiUtils;
import com.zenrivio.android.wifi.impl.result.NeighborSpoofingRisk;
import com.zenrivio.android.wifi.result.WifiRisk;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * NeighborSpoofingDetector detects neighbor spoofing by comparing the IPv6
 * neighbor table between two checks on the same connection.
 */
public class NeighborSpoofingDetector {

    protected String ssid;
    protected String bssid;

    /**
     * Holds the wait time in seconds; it is written by NeighborCheckRunnable under the monitor's
     * stateLock.
     */
    protected long timeout = 0;

    /**
     * Holds the baseline table, keyed by IP. A null value means no baseline has been loaded yet,
     * and it is only filled or refilled inside lock.
     */
    private HashMap<String, String> neighborTable = null;

    protected Object lock = new Object();

    protected RiskListener listener = null;
    protected NeighborSpoofingRisk result = null;

    protected Context context;

    public NeighborSpoofingDetector(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * In the "ip -6 n" layout "addr dev iface lladdr mac state", token 0 is the address and token
     * 4 the MAC. Lines with five or fewer tokens, such as entries without an lladdr, are skipped
     * by returning null.
     */
    private static Pair<String, String> parseNeighborLine(String line) {
        Pair<String, String> result = null;

        if (!TextUtils.isEmpty(line)) {
            String[] components = line.trim().split(" ");
            if (components.length > 5) {
                result = new Pair<String, String>(components[0], components[4]);
            }
        }

        return result;
    }

    /**
     * Only IPs present in the old table are checked. A changed, non-empty MAC is reported. An IP
     * missing from the new table gets an empty newMac and is not reported, and IPs that appear
     * only in the new table are ignored. For example, old {A→m1} and new {A→m2, B→m3} give one
     * entry: A, m1→m2.
     */
    private static List<NeighborSpoofingRisk.NeighborEntry> diffTables(final Map<String, String> oldTable, final Map<String, String> newTable) {
        List<NeighborSpoofingRisk.NeighborEntry> diffList = new LinkedList<NeighborSpoofingRisk.NeighborEntry>();

        for (Map.Entry<String, String> oldEntry : oldTable.entrySet()) {
            String oldMac = oldEntry.getValue() == null ? "" : oldEntry.getValue();
            String newMac = newTable.get(oldEntry.getKey()) == null ? "" : newTable.get(oldEntry.getKey());
            if (!newMac.isEmpty() && !oldMac.equals(newMac)) {
                NeighborSpoofingRisk.NeighborEntry entry = new NeighborSpoofingRisk.NeighborEntry();
                entry.ip = oldEntry.getKey();
                entry.oldMac = oldMac;
                entry.newMac = newMac;

                diffList.add(entry);
            }

        }

        return diffList;
    }

    private static void loadNeighborTable(Map<String, String> neighborTable) {
        // The command can be replaced through the wifi.neighbor_command system property. When two
        // lines name the same IP, the later line overwrites the earlier one, and a null result
        // leaves the map untouched.
        String[] neighbors = WifiUtils.execCommand(System.getProperty("wifi.neighbor_command", "ip -6 n"));
        if (neighbors != null) {
            Pair<String, String> ipMacPair;

            for (String line : neighbors) {
                ipMacPair = parseNeighborLine(line);
                if (ipMacPair != null) {
                    neighborTable.put(ipMacPair.first, ipMacPair.second);
                }
            }
        }
    }

    /**
     * Whether the ip command line tool lists IPv6 neighbors.
     */
    public static boolean isIpv6NeighSupported() {
        // The same command as loadNeighborTable is run; an empty or null output counts as
        // unsupported.
        String[] neighbors = WifiUtils.execCommand(System.getProperty("wifi.neighbor_command", "ip -6 n"));

        return neighbors != null && neighbors.length > 0;
    }

    /**
     * When no listener is registered, the risk is dropped.
     */
    protected void notifyRisk(BasicCredentials credentials, WifiRisk risk) {
        if (listener != null) {
            listener.onRiskDetected(credentials, risk);
        }
    }

    public void setListener(RiskListener listener) {
        this.listener = listener;
    }

    /**
     * neighborTable is not touched here, so reset clears the SSID, BSSID and result but keeps the
     * loaded baseline table.
     */
    protected void saveState(String ssid, String bssid, NeighborSpoofingRisk result) {
        synchronized (lock) {
            this.ssid = ssid;
            this.bssid = bssid;
            this.result = result;
        }
    }

    public boolean isWifiConnected() {
        return WifiUtils.isWifiConnected(context);
    }

    public boolean hasPermission() {
        return WifiUtils.hasAccessWifiStatePermission(context);
    }

    /**
     * Put the NeighborSpoofing detector in the initial state
     */
    protected void reset() {
        synchronized (lock) {
            saveState(null, null, null);
        }
    }

    public ConnectionSnapshot getSnapshot() {
        return new ConnectionSnapshot(context);
    }

    /**
     * Returns null when SSID or BSSID is missing, on baseline passes, when no MAC changed, and
     * when the connection changed during the check.
     */
    protected NeighborSpoofingRisk detectNeighborSpoofing() {
        NeighborSpoofingRisk risk = null;

        Log2.debug("NeighborSpoofingDetect", "doFindRisk");

        ConnectionSnapshot snapshot = getSnapshot();
        if (TextUtils.isEmpty(snapshot.ssid) || TextUtils.isEmpty(snapshot.bssid)) {
            return null;
        }

        synchronized (lock) {
            // The first call loads the baseline and returns no risk, so at least two calls are
            // needed before anything can be reported.
            if (neighborTable == null) {
                neighborTable = new HashMap<String, String>();
                loadNeighborTable(neighborTable);
                saveState(snapshot.ssid, snapshot.bssid, null);
            } else if (snapshot.bssid.equals(bssid) && snapshot.ssid.equals(ssid)) {
                HashMap<String, String> currTable = new HashMap<String, String>();
                loadNeighborTable(currTable);

                List<NeighborSpoofingRisk.NeighborEntry> spoofingList = diffTables(neighborTable, currTable);
                if (!spoofingList.isEmpty()) {
                    if (Log2.isLoggable("NeighborSpoofingDetect", Log.DEBUG)) {
                        Log2.debug("NeighborSpoofingDetect", "spoofingList size " + spoofingList.size());
                    }

                    risk = new NeighborSpoofingRisk(context, spoofingList, ssid, bssid, System.currentTimeMillis());

                    // discard the result if the connection changed meanwhile
                    ConnectionSnapshot currentSnapshot = getSnapshot();
                    // Here the network is matched by SSID and BSSID, while
                    // ConnectionSnapshot.equals compares BSSID and gateway. A change in either of
                    // those between the two snapshots discards the result.
                    if (!snapshot.equals(currentSnapshot)) {
                        risk = null;

                        if (Log2.isLoggable("NeighborSpoofingDetect", Log.DEBUG)) {
                            Log2.debug("NeighborSpoofingDetect", "BSSID changed!");
                        }
                    } else {
                        result = risk;

                        if (Log2.isLoggable("NeighborSpoofingDetect", Log.DEBUG)) {
                            Log2.debug("NeighborSpoofingDetect", "Neighbor Spoofing:" + result.toString());
                        }
                    }
                }
            } else {
                // A different SSID or BSSID clears and reloads the same map in place, making it
                // the new baseline, and returns no risk.
                neighborTable.clear();
                loadNeighborTable(neighborTable);
                saveState(snapshot.ssid, snapshot.bssid, null);
            }
        }

        return risk;
    }
}
