/*
 * Keeps a set of package names whose app threats should bring up a block screen, and feeds that
 * set into the base end-protection manager. init() seeds the set from the threat manager's current
 * app threats. The add, replace and remove threat callbacks then keep the set current and call
 * refresh(). Blocking applies only while the ScanAction setting is 0. shouldBlock re-checks each
 * package against its live threat record before onBlock records the package and launches
 * VSMAppBlocked. The block screen registers itself through setActivity so that a removed threat
 * can close it, and the registered flag keeps init() and deinit() paired.
 */
package com.zenrivio.vsm.endprotection;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.endprotection.AbsEndProtectionMgr;
import com.zenrivio.monitor.MonitorUtils;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.vsm.config.Settings2;
import com.zenrivio.vsm.sdk.VirusScanManager;
import com.zenrivio.vsm.sdk.VsmThreatMgr;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EndProtectionMgr extends AbsEndProtectionMgr implements Settings2.SettingsListener, VsmThreatMgr.ThreatEventCallback{
	/**
	 * volatile so that the double-checked locking in getInstance never hands out a partly
	 * constructed instance.
	 */
	private static volatile EndProtectionMgr instance = null;
	/**
	 * Package names taken from the object id of threat keys, for app threats outside the PUP and
	 * Suspicious types; the callbacks and getBlockedPackages synchronize on the set itself.
	 */
	private final Set<String> blockedApps = new HashSet<String>();
	/**
	 * Block screen currently shown; VSMAppBlocked sets it in onCreate and clears it in onDestroy,
	 * and onThreatRemoved uses it to finish that screen.
	 */
	private Activity activity = null;
	/**
	 * Package most recently passed to onBlock; onThreatRemoved compares it with the removed
	 * threat's object id.
	 */
	private String pendingPackage;
	/**
	 * Stops init() from registering listeners twice and stops deinit() from unregistering when
	 * nothing was registered.
	 */
	private boolean registered = false;
	private EndProtectionMgr(Context context) {
		super(context);
	}
	
	/**
	 * Reads ScanAction from the SETTINGS section with 0 as the default. Only 0 counts as the
	 * remove action, and a missing Settings2 instance gives false, which turns off both isEnabled
	 * and shouldBlock.
	 */
	private boolean isRemoveAction() {
		final Settings2 cfg = Settings2.getInstance(mContext);
		return cfg != null && cfg.getInt("SETTINGS", "ScanAction", 0) 
				== 0;
	}

	@Override
	protected Set<String> getBlockedPackages() {
		synchronized (blockedApps) {
			// Returns a copy taken under the lock, so callers iterate a snapshot rather than the
			// live set.
			return new HashSet<String>(blockedApps);
		}
	}

	/**
	 * The context is used only on first creation, and only a null context on that first call
	 * throws. Later calls ignore the argument, even when it is null.
	 */
	public static EndProtectionMgr getInstance(Context context) {
		if(instance == null) {
			synchronized(EndProtectionMgr.class) {
				if(instance == null) {
					if(context == null) {
						throw new IllegalArgumentException("context should not be null!");
					}
					instance = new EndProtectionMgr(context);
				}
			}
		}
		return instance;
	}

	@Override
	public List<String> getContentTypes() {
		// Subscribes only to the APP content type.
		List<String> deps = new ArrayList<String>(1);
		deps.add(ContentType.APP.getTypeString());
		return deps;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onThreatAdded(Threat info) {
		// Only app-type threats outside the four PUP and Suspicious types enter the set. For
		// example, a PUP_ADWARE app threat is ignored and does not trigger refresh.
		if (info != null && ContentType.APP.getTypeString().equalsIgnoreCase(info.getContentType())
				&& info.getType() != Threat.Type.PUP 
				&& info.getType() != Threat.Type.PUP_ADWARE 
				&& info.getType() != Threat.Type.PUP_SPYWARE
				&& info.getType() != Threat.Type.Suspicious) {
			synchronized (blockedApps) {
				blockedApps.add(Threat.getObjectIdFromKey(info.getKey()));
			}
			refresh();
		}
	}
	@Override
	public void onThreatReplaced(Threat old, Threat info){
		// Removes the old key first and then runs the new threat through onThreatAdded's filter,
		// so a threat replaced by a PUP or Suspicious one drops out of the set.
		if (old != null) {
			synchronized (blockedApps) {
				blockedApps.remove(Threat.getObjectIdFromKey(old.getKey()));
			}
		}
		onThreatAdded(info);
		refresh();
	}
	

	@Override
	public void onSettingChanged(String key, final String value) {
		Log2.debug("VSMEndProtectionMgr", "onSettingsChanged", null);
		// Only ScanAction changes trigger a refresh, because isEnabled and shouldBlock both read
		// that setting.
		if (key.equals("ScanAction")) {
			refresh();
		}
	}

	@Override
	protected boolean isBlockScreenOnTop(TopAppMonitor.TopAppState state) {
		boolean ret = false;
		if (state != null && state.topPackage != null) {
			final String current = MonitorUtils.getTopActivityName(mContext, state, null);
			// Compares the top activity of the foreground task with this screen's class name.
			ret = VSMAppBlocked.class.getName().equals(current);
		}
		return ret;
	}

	@Override
	protected boolean shouldBlock(String pkg) {
		boolean ret = false;
		if (isRemoveAction()) //remove only when remove action
		{
			// Looks up the live threat by its APP key, so a package whose threat has been removed
			// since the set was built is not blocked.
			VsmThreatMgr mgr = (VsmThreatMgr)VirusScanManager.getInstance(mContext).getManager("sdk:ThreatMgr");
			final String key = Threat.buildKey(ContentType.APP.getTypeString(), pkg);
			
			Threat ti = (mgr != null) ? mgr.getThreat(key)
					: null;
				
			if(ti != null){
				String mc_rep = ti.getMeta("ThreatMeta.McRepRating");
				// When a ThreatMeta.McRepRating meta value is present, it alone decides: the
				// package is blocked only when the value parses to 4, and a non-numeric value
				// makes parseInt throw. Without that meta value, the same type filter as
				// onThreatAdded applies.
				if(mc_rep != null){
					ret = (4 == Integer.parseInt(mc_rep));
				} else{
					ret = (ti != null && ti.getType() != Threat.Type.PUP 
					        && ti.getType() != Threat.Type.PUP_ADWARE 
					        && ti.getType() != Threat.Type.PUP_SPYWARE
                            && ti.getType() != Threat.Type.Suspicious);
				}
			}
		}
		return ret;
	}

	@Override
    protected int getPriority() {
		return 2;
	}

	@Override
	public void onThreatRemoved(Threat info) {
		if (info != null) {
			synchronized (blockedApps) {
				blockedApps.remove(Threat.getObjectIdFromKey(info.getKey()));
			}
			// Closes the block screen only when the removed threat belongs to the last blocked
			// package and the registered activity is a VSMAppBlocked.
			if (pendingPackage != null && pendingPackage.equals(info.getObjectId())) {
				if (activity != null && activity instanceof VSMAppBlocked) {
					activity.finish();
				}
			}
			refresh();
		}
	}

	@Override
	protected void onBlock(String pkg) {
		// Recorded before launching so that a later removal of this package's threat can finish
		// the screen.
		pendingPackage = pkg;
		VSMAppBlocked.launch(mContext, pkg);
	}

	@Override
	public synchronized void init() {
		if (!registered) {
			if (Log2.isLoggable("VSMEndProtectionMgr", Log.DEBUG)) {
				Log2.debug("VSMEndProtectionMgr", "init(). sRegistered = " + registered);
			}
			// Settings listener first, so ScanAction changes reach onSettingChanged.
			Settings2 cfg = Settings2.getInstance(mContext);
			if (cfg != null) {
				cfg.registerListener(this);
			}

			VsmThreatMgr mgr = (VsmThreatMgr) VirusScanManager.getInstance(mContext).getManager("sdk:ThreatMgr");
			if (mgr != null) {
				// The callback is added before seeding, so a threat event that arrives during the
				// loop still updates the set.
				mgr.addEventCallback(this);

				List<String> threatKeys = mgr.getThreatKeys();
				// Seeds the set with app threats that already exist, using the same type filter as
				// onThreatAdded, so apps flagged before init are blocked as well.
				for(String threatkey : threatKeys) {
					if(ContentType.APP.getTypeString().equalsIgnoreCase(Threat.getContentTypeFromKey(threatkey))) {
						Threat threat = mgr.getThreat(threatkey);

						if(threat != null && threat.getType() != Threat.Type.PUP
								&& threat.getType() != Threat.Type.PUP_ADWARE
								&& threat.getType() != Threat.Type.PUP_SPYWARE
								&& threat.getType() != Threat.Type.Suspicious) {
							blockedApps.add(Threat.getObjectIdFromKey(threatkey));
						}
					}
				}
			}
			// Runs only after listeners are registered and the set is seeded.
			super.init();
			registered = true;
		}
	}

	@Override
	public synchronized void deinit() {
		if (registered) {
			if (Log2.isLoggable("VSMEndProtectionMgr", Log.DEBUG)) {
				Log2.debug("VSMEndProtectionMgr", "deinit(). sRegistered = " + registered);
			}
			final Settings2 cfg = Settings2.getInstance(mContext);
			if (cfg != null) {
				cfg.unregisterListener(this);
			}

			final VsmThreatMgr mgr = (VsmThreatMgr) VirusScanManager.getInstance(mContext).getManager("sdk:ThreatMgr");
            if (mgr != null) {
                mgr.removeEventCallback(this);
            }

			// The blocked set is left as it is, and a later init() adds the current threats to it
			// again.
			super.deinit();
			registered = false;
		}
	}

	@Override
	protected boolean isEnabled() {
		// Both the remove action and the base class's own enable state must hold.
		return isRemoveAction() && super.isEnabled();
	}
}
