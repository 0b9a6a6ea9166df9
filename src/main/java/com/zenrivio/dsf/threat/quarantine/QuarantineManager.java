/*
 * Tracks disabled ("quarantined") apps through a single process-wide instance that keeps a map
 * from package name to QuarantineRecord, mirrored in QuarantineDatabase. Building the instance
 * registers receivers for package-changed and package-removed broadcasts, then loads stored
 * records on a background task and keeps only packages that are still disabled. quarantineApp
 * disables a package and records it, and restoreApp re-enables it and drops the record.
 * refreshPackage reacts to enable-state changes by either quarantining the matching ThreatManager
 * threat or re-reporting the stored threat. queueLock serialises the combined database-and-map
 * updates and recordLock guards the map; wherever both are held, queueLock is taken first.
 */
package com.zenrivio.dsf.threat.quarantine;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.ThreatManager;
import com.zenrivio.utils.AppInfoUtils;
import com.zenrivio.utils.AsyncChangeObservable;
import com.zenrivio.utils.ChangeObserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class QuarantineManager extends
    AsyncChangeObservable<ChangeObserver> {

    /**
     * A record's fields default to empty strings. The Threat constructor uses the threat's content
     * id as the package name and leaves meta empty.
     */
    public static class QuarantineRecord {
        public String packageName = ""; //$NON-NLS-1$
        public String threatName = ""; //$NON-NLS-1$
        public String threatType = ""; //$NON-NLS-1$
        public String threatVariant = ""; //$NON-NLS-1$
        public String threatPath = ""; //$NON-NLS-1$
        public String meta = ""; //$NON-NLS-1$

        public QuarantineRecord() {

        }

        public QuarantineRecord(final Threat oThreat) {
        	packageName = oThreat.getContentId();
            threatName = oThreat.getName();
            threatType = oThreat.getType().getTypeString();
            threatVariant = oThreat.getVariant();
            threatPath = oThreat.getPath();
        }
    }

    private static QuarantineManager instance = null;

    /**
     * Returns an instance of the Quarantine Manager.
     * 
     * @param context
     *            Indicates the context of the caller.
     * @return QuarantineManager instance or null.
     */
    public synchronized static QuarantineManager getInstance(
        final Context context) {
        // A null context yields null only before the first instance exists; once it is built,
        // later context arguments are ignored.
        if (instance == null) {
        	if (context == null) {
        		return null;
        	}
            instance = new QuarantineManager(context);
        }

        return instance;
    }

    private final Context context;
    /**
     * Set to true in the constructor and never changed afterwards; quarantineApp and restoreApp
     * check it.
     */
    private final boolean enabled;
    private final QuarantineDatabase database;

    /**
     * In-memory view of quarantined packages, keyed by package name and guarded by recordLock.
     */
    private final HashMap<String, QuarantineRecord> quarantinedApps = new HashMap<String, QuarantineManager.QuarantineRecord>();
    private final Object recordLock = new Object();
    private final Object queueLock = new Object();

    /**
     * The receivers are registered before loading starts, and loading runs asynchronously, so the
     * map can still be empty just after getInstance returns.
     */
    private QuarantineManager(final Context context) {
        this.context = context.getApplicationContext();
        this.database = new QuarantineDatabase(this.context);
        this.enabled = true;
        registerChangeReceiver();
        registerRemovalReceiver();
        loadQuarantinedApps();
    }

    /**
     * A record is usable only with a non-null object and a non-empty package name, threat name and
     * threat type.
     */
    private boolean isValidRecord(final QuarantineRecord qr) {
        return (qr != null) && (!TextUtils.isEmpty(qr.packageName))
            && (!TextUtils.isEmpty(qr.threatName))
            && (!TextUtils.isEmpty(qr.threatType));
    }

    private void loadQuarantinedApps() {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (QuarantineManager.this.queueLock) {
                    final Collection<QuarantineRecord> records = QuarantineManager.this.database
                        .getRecords2();

                    for (final QuarantineRecord record : records) {
						final String packageName = record.packageName;
						boolean flag;
                        try {
							flag = AppUtils.isAppDisabled(context, packageName);
                        }
						catch (final Exception e) {
							// getApplicationEnabledSetting throws IllegalArgumentException for a
							// package that is not installed, so such rows are deleted below. Any
							// other exception keeps the record, as if the package were still
							// disabled.
							flag = !(e instanceof IllegalArgumentException);
                        }

						if (flag) {
                            synchronized (QuarantineManager.this.recordLock) {
								QuarantineManager.this.quarantinedApps.put(packageName, record);
                            }
                        } else {
							QuarantineManager.this.database.deleteRecord(packageName);
                        }
                    }
                }

                // Observers are notified once, after the whole stored list has been processed and
                // queueLock has been released.
                scheduleDispatch();
            }
        });
    }

    /**
     * When a package is uninstalled, its entry is dropped from both the map and the database on a
     * worker thread.
     */
    private void registerRemovalReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package"); //$NON-NLS-1$
        this.context.registerReceiver(new BroadcastReceiver() {
			@Override
            public void onReceive(final Context context,
                                  final Intent intent) {
                String packageName = null;

                final Uri u = intent.getData();
                if (u != null) {
                    // For data such as "package:com.example.app", getSchemeSpecificPart gives
                    // "com.example.app".
                    packageName = u.getSchemeSpecificPart();
                }

                if (packageName != null) {
                	final String pkgName = packageName;
                    TaskExecutor.execute(new Runnable() {
                        @Override
						public void run() {
                            synchronized (QuarantineManager.this.queueLock) {
                                synchronized (QuarantineManager.this.recordLock) {
                                    QuarantineManager.this.quarantinedApps.remove(pkgName);
                                }

                                QuarantineManager.this.database.deleteRecord(pkgName);
                            }

                            scheduleDispatch();
                        }
                    });
                }
            }
        }, filter);
    }

    /**
     * On any package change, the package is refreshed with its current disabled state, which is
     * read on the worker thread and not in the receiver.
     */
    private void registerChangeReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package"); //$NON-NLS-1$
        this.context.registerReceiver(new BroadcastReceiver() {
			@Override
            public void onReceive(final Context context,
                                  final Intent intent) {
                String packageName = null;

                final Uri u = intent.getData();
                if (u != null) {
                    packageName = u.getSchemeSpecificPart();
                }

                if (packageName != null) {
                	final String pkgName = packageName;
                    TaskExecutor.execute(new Runnable() {
                        @Override
						public void run() {
                            refreshPackage(pkgName, AppUtils.isAppDisabled(QuarantineManager.this.context, pkgName));
                        }
                    });
                }
            }
        }, filter);
    }

    /**
     * Only threats whose content type matches the app type (case-insensitively) are handled. The
     * record is stored and mapped, then ThreatManager resolves a content-only threat built from
     * the same package.
     */
    public void quarantineThreat(final Threat threat) {
		if (threat != null && ContentType.APP.getTypeString().equalsIgnoreCase(threat.getContentType())) {
			final String packageName = threat.getContentId();
            synchronized (this.queueLock) {
            	final QuarantineRecord record = new QuarantineRecord(threat);
                this.database.addRecord(record);
                synchronized (this.recordLock) {
                    this.quarantinedApps.put(packageName, record);
                }
				ThreatManager.getInstance().resolveThreat(Threat.createForContent(ContentType.APP.getTypeString(),packageName), Integer.MAX_VALUE);
            }
        }
    }

    /**
     * Disabled: if ThreatManager holds the threat with id "<app type>://<package>", it is
     * quarantined; quarantineThreat takes queueLock again, which Java monitors allow. Enabled: a
     * stored record is removed and its threat is reported again with weight 0 and the app label as
     * host object name.
     */
    public void refreshPackage(final String packageName, final boolean disabled) {
        if (!TextUtils.isEmpty(packageName)) {
            synchronized (this.queueLock) {
                if (disabled) {
                    final ThreatManager threatManager = ThreatManager.getInstance();
					final String threatId = ContentType.APP.getTypeString() + "://" + packageName; //$NON-NLS-1$
					if (threatManager.hasThreat(threatId)) {
                        quarantineThreat(threatManager.getThreat(threatId));
                    }
                } else {
                    final QuarantineRecord record = this.database
                        .getRecord(packageName);

					// Returns without notifying observers when the package was never quarantined.
					if (record == null) {
                        return;
                    }

                    synchronized (this.recordLock) {
						this.quarantinedApps.remove(packageName);
                    }

					this.database.deleteRecord(packageName);
            		final PackageInfo pInfo = AppUtils.getPackageInfo(context, record.packageName);

            		final PackageManager  pMgr = context.getPackageManager();
            		String sName = pInfo.applicationInfo.loadLabel(pMgr).toString();

            		final Threat threat = Threat.create(ContentType.APP.getTypeString(), record.packageName, 
            				Threat.Type.fromTypeString(record.threatType), record.threatName, record.threatVariant, 
                            record.threatPath, 0, sName);

					ThreatManager.getInstance().reportThreat(threat);
                }
            }
            
            scheduleDispatch();
        }
    }
    
    public boolean isEnabled() {
        return this.enabled;
    }
    
    /**
     * Disables the package first; if that or a later step throws, for instance without the
     * component-state permission, the method logs and returns false. An invalid record returns
     * false without touching the package.
     */
    public boolean quarantineApp(final QuarantineRecord record) {
        boolean ret = false;

        if (isValidRecord(record) && this.enabled) {
            try {
				this.context.getPackageManager().setApplicationEnabledSetting(record.packageName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
                synchronized (this.queueLock) {
                    this.database.addRecord(record);

                    synchronized (this.recordLock) {
						final String pkg = record.packageName;
						this.quarantinedApps.put(pkg, record);
                    }
                }

                scheduleDispatch();
				ret = true;
            } catch (final Exception e) {
				Log2.debug("QuarantineManager","quarantineApplication()", e); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        return ret;
    }

    /**
     * Answers from the in-memory map only, so records that are still loading are not yet visible.
     */
    public boolean isQuarantined(final String packageName) {
        synchronized (this.recordLock) {
			return this.quarantinedApps.keySet().contains(packageName);
        }
    }

    /**
     * Builds the display list and prunes records whose package is installed but no longer
     * disabled; packages that are not found are skipped but keep their records.
     */
    @SuppressLint("NewApi")
	public List<QuarantinedApp> getQuarantinedApps() {
		final ArrayList<QuarantinedApp> apps = new ArrayList<QuarantinedApp>();
        boolean changed = false;

        synchronized (this.queueLock) {
        	final PackageManager pm = this.context.getPackageManager();
            final Iterator<QuarantineRecord> i = this.quarantinedApps
                .values().iterator();

            PackageInfo pi;
			Exception e;
            while (i.hasNext()) {
                final QuarantineRecord record = i.next();
				final String packageName = record.packageName;

                pi = null;
                e = null;
                try {
					pi = pm.getPackageInfo(packageName, 0);
                    try {
						if (!AppUtils.isAppDisabled(context, packageName)) {
                            pi = null;
                        }
                    } catch (final Exception e2) {
                        e = e2;
                    }
                } catch (final Exception e2) {
                    e = e2;
                }

                // A not-found package is left in the map and database; the removal receiver is
                // what cleans those up.
                if (e instanceof PackageManager.NameNotFoundException) {
                    continue;
                }

                // pi is null when the package is enabled again, or when getPackageInfo failed for
                // a reason other than not-found. The record is then removed through the iterator
                // and from the database.
                if (pi == null) {
                    synchronized (this.recordLock) {
                        i.remove();
                        this.database.deleteRecord(packageName);
                    }
                    changed = true;
                } else {
                	final QuarantinedApp app = new QuarantinedApp();
					app.packageName = packageName;
                    app.versionName = pi.versionName;
					app.label = pi.applicationInfo.loadLabel(pm).toString();
					// The record shown is read fresh from the database, not taken from the map
					// entry.
					app.record = this.database.getRecord(packageName);
                    
                    // The app logo is tried on API 9 and above, and the icon is used when no logo
                    // is returned.
                    if (Build.VERSION.SDK_INT >= 9) {
						app.icon = AppInfoUtils.getAppLogo(context, packageName);
					}
                    
                    if (app.icon == null) {
						app.icon = AppInfoUtils.getAppIcon(context, packageName);
                    }
                    
                    apps.add(app);
                }
            }
        }

        // Observers are notified only if at least one record was pruned.
        if (changed) {
            scheduleDispatch();
        }

        return apps;
    }

    /**
     * Re-enables the package, then drops its record from the map and the database; if re-enabling
     * throws, the record is kept and false is returned.
     */
    public boolean restoreApp(final String packageName) {
        boolean ret = false;

        if (!TextUtils.isEmpty(packageName) && this.enabled) {
            try {
                this.context.getPackageManager().setApplicationEnabledSetting(packageName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 1);
                synchronized (this.queueLock) {
                    synchronized (this.recordLock) {
						this.quarantinedApps.remove(packageName);
                    }

					this.database.deleteRecord(packageName);
                }
                
                scheduleDispatch();
                ret = true;
            } catch (final Exception e) {
				Log2.debug("QuarantineManager","restoreApplication()", e); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        return ret;
    }

    /**
     * Counts in-memory entries, which may include packages that getQuarantinedApps would prune.
     */
    public int getQuarantinedCount() {
        synchronized (this.recordLock) {
			return this.quarantinedApps.size();
        }
    }
}
