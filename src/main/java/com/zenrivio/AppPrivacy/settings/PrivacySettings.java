package com.zenrivio.AppPrivacy.settings;

import android.content.Context;

import com.zenrivio.AppPrivacy.PrivacyEvents;
import com.zenrivio.AppPrivacy.cloudscan.CloudScanResult;
import com.zenrivio.AppPrivacy.cloudscan.CloudScanner;
import com.zenrivio.AppPrivacy.config.ApConfig;
import com.zenrivio.AppPrivacy.config.IntervalSetting;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.cloudscan.mc20.ReputationResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The privacy settings the screens change (real-time scan, the scheduled scan's interval), and
 * the privacy events they listen to.
 */
public class PrivacySettings implements AppPrivacyManager.PrivacyListener {
    private static PrivacySettings instance = null;
    private final Context context;
    private final List<PrivacyEvents.Listener> listeners = new CopyOnWriteArrayList<PrivacyEvents.Listener>();
    private final Map<Integer, CloudScanner.Listener> scanListeners = new ConcurrentHashMap<Integer, CloudScanner.Listener>();

    private PrivacySettings(Context context) {
        this.context = context.getApplicationContext();
        AppPrivacyManager.getInstance(this.context).addListener(this);
    }

    public static synchronized PrivacySettings getInstance(Context context) {
        if (instance == null) {
            instance = new PrivacySettings(context);
        }
        return instance;
    }

    public boolean isRealtimeScanEnabled() {
        return ApConfig.getInstance(context).isOasEnabled();
    }

    public void setRealtimeScan(boolean enabled) {
        ApConfig.getInstance(context).setRealtimeScanEnabled(enabled);
    }

    /**
     * The interval's list value is its type: 1 = daily, 2 = weekly, 3 = never.
     */
    public IntervalSetting getIntervalSetting() {
        IntervalSetting s = ApConfig.getInstance(context).getOssConfig();
        s.value = (s.type == 1 || s.type == 2) ? s.type : 3;
        return s;
    }

    public void saveIntervalSetting(IntervalSetting s) {
        s.type = s.value;
        ApConfig.getInstance(context).setOssConfig(s);
    }

    public void addListener(PrivacyEvents.Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(PrivacyEvents.Listener listener) {
        listeners.remove(listener);
    }

    /** A listener of the cloud scans' results, kept under its key (one per key). */
    public void addScanListener(int key, CloudScanner.Listener listener) {
        scanListeners.put(key, listener);
    }

    public void removeScanListener(int key, CloudScanner.Listener listener) {
        scanListeners.remove(key, listener);
    }

    @Override
    public void onPrivacyStateChanged(int flags) {
    }

    @Override
    public void onItemsChanged(List<String> pkgNames) {
        List<ReputationResult> reps = new ArrayList<ReputationResult>();
        for (String pkg : pkgNames) {
            ReputationResult rep = AppPrivacyManager.getInstance(context).getReputation(pkg);
            if (rep != null) {
                reps.add(rep);
            }
        }
        for (PrivacyEvents.Listener l : listeners) {
            l.onCloudScanResults(reps);
        }
        for (CloudScanner.Listener l : scanListeners.values()) {
            l.onCloudScanResult(0, new CloudScanResult(reps));
        }
    }

    @Override
    public void onItemsRemoved(List<String> pkgNames) {
        for (PrivacyEvents.Listener l : listeners) {
            l.finishIfRemoved(pkgNames);
        }
    }
}
