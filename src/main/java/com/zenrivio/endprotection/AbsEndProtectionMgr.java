package com.zenrivio.endprotection;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.monitor.TopAppMonitor;

import java.util.HashSet;
import java.util.Set;

/**
 * Watches the app in the foreground and opens a block screen over a blocked package. A package the
 * user allowed stays allowed until another app comes to the foreground.
 */
public abstract class AbsEndProtectionMgr implements TopAppMonitor.TopAppListener {
    protected final Context mContext;
    private final Set<String> allowed = new HashSet<String>();
    private boolean enabled;

    protected AbsEndProtectionMgr(Context context) {
        mContext = context.getApplicationContext();
    }

    protected abstract Set<String> getBlockedPackages();

    protected abstract boolean isBlockScreenOnTop(TopAppMonitor.TopAppState state);

    protected abstract boolean shouldBlock(String pkg);

    protected abstract int getPriority();

    protected abstract void onBlock(String pkg);

    public void init() {
        enabled = true;
        TopAppMonitor.getInstance(mContext).registerListener2(this, getPriority());
    }

    public void deinit() {
        enabled = false;
        TopAppMonitor.getInstance(mContext).unregisterListener(this);
    }

    /** Blocking works between init and deinit. */
    protected boolean isEnabled() {
        return enabled;
    }

    /** Checks the foreground app again, after the blocked set or the settings changed. */
    public void refresh() {
        TopAppMonitor.getInstance(mContext).requestRefresh();
    }

    public void allow(String pkg) {
        synchronized (allowed) {
            allowed.add(pkg);
        }
    }

    /** Leaves the blocked app: the home screen comes to the front. */
    public void closeBlockScreen() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(home);
    }

    @Override
    public boolean onTopAppChanged(TopAppMonitor.TopAppState state) {
        if (!isEnabled() || state == null || state.topPackage == null || isBlockScreenOnTop(state)) {
            return false;
        }
        String pkg = state.topPackage;
        synchronized (allowed) {
            if (allowed.contains(pkg)) {
                return false;
            }
            allowed.clear();
        }
        if (getBlockedPackages().contains(pkg) && shouldBlock(pkg)) {
            onBlock(pkg);
            return true;
        }
        return false;
    }
}
