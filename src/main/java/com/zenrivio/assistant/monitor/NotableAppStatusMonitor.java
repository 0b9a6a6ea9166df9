package com.zenrivio.assistant.monitor;

import android.content.Context;

import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.floatingwindow.StatusManager;

import java.util.List;

/**
 * Notable apps of the app privacy scan ("notable_app"): Reminding while there are risky apps,
 * else Safe.
 */
public class NotableAppStatusMonitor extends CheckUpManager.Monitor {
    private static volatile NotableAppStatusMonitor instance = null;

    public NotableAppStatusMonitor(Context context, int id) {
        super(context, id, "notable_app");
        instance = this;
    }

    /** The monitor the assistant made last. */
    public static NotableAppStatusMonitor getInstance() {
        return instance;
    }

    @Override
    public String getFeatureId(Context context) {
        return "aa";
    }

    @Override
    protected void onActivated() {
        CheckUpManager.getInstance(context).schedule(this, 60000L);
    }

    @Override
    void check() {
        onCountChanged(AppPrivacyManager.getInstance(context).getRiskyAppCount());
    }

    /** The notable apps left after the user acted on them. */
    public void onAppsChanged(List<?> apps) {
        if (isActive()) {
            onCountChanged(apps == null ? 0 : apps.size());
        }
    }

    private void onCountChanged(int count) {
        setStatus(count > 0 ? StatusManager.Status.Reminding : StatusManager.Status.Safe);
    }
}
