/*
 * Singleton that shows the floating assistant icon while the home screen is in front and the
 * widget is not blocked, and removes it otherwise. start registers it with the widget block
 * monitor and the home screen decider; each notification runs RefreshTask on the UI thread.
 * Showing the icon starts the sensors, takes an alive lock and removes queued threats in the
 * background. It may also open the big window for a share or a pending view. Removal undoes these
 * steps, and stop unregisters both observers.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.alivelock.AliveLock;
import com.zenrivio.android.alivelock.AliveLockManagerDelegate;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.assistant.sensors.SensorHub;
import com.zenrivio.assistant.share.ShareSessionUtils;
import com.zenrivio.assistant.storage.AssistantStorage;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.floatingwindow.BaseFloatingIcon;
import com.zenrivio.floatingwindow.FloatingViewManager;
import com.zenrivio.floatingwindow.HomeScreenDecider;
import com.zenrivio.vsm.sdk.VirusScanManager;
import com.zenrivio.vsm.sdk.VsmThreatMgr;
import com.zenrivio.widget.WidgetBlockMonitor;

import java.lang.reflect.Field;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class FloatingWindowManager implements Observer {

	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built instance.
	 */
	private static volatile FloatingWindowManager instance = null;

	/**
	 * Threats from addThreat wait here until the icon is next shown; drainThreatQueue then removes
	 * them from the threat manager.
	 */
	private ConcurrentLinkedQueue<Threat> threatQueue = new ConcurrentLinkedQueue<Threat>();
	private BaseFloatingIcon floatingIcon;
	private int statusBarHeight = 0;
	private Context appContext;
	private Boolean started = false;
	private Object lock = new Object();
	/**
	 * getAndSet on this flag makes show and remove act only on a real change, so repeated calls do
	 * nothing.
	 */
	private AtomicBoolean visible = new AtomicBoolean(false);

	private FloatingWindowManager(Context context) {
		appContext = context.getApplicationContext();

	}
	public static FloatingWindowManager getInstance(Context context) {
		if (instance == null) {
			synchronized (FloatingWindowManager.class) {
				if (instance == null) {
					instance = new FloatingWindowManager(context);
				}
			}
		}
		return instance;
	}

	private void drainThreatQueue() {
		TaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Threat threat;
					// If removeThreat throws, the catch ends the loop and the remaining threats
					// stay queued for the next drain.
					while ((threat = threatQueue.poll()) != null) {
						VsmThreatMgr vsmMgr = (VsmThreatMgr) (VirusScanManager.getInstance(appContext).getManager("sdk:ThreatMgr"));
						vsmMgr.removeThreat(threat);
					}
				} catch (Exception e) {
				}
			}
		});
	}

	public void addThreat(Threat threat) {
		threatQueue.offer(threat);
	}

	private class RefreshTask implements Runnable {
		@Override
		public void run() {
			final boolean isHome = HomeScreenDecider.getInstance(appContext)
					.isHome();
			boolean isShowing = visible.get();
			boolean isBlocked = WidgetBlockMonitor.getInstance().isBlocked();
			if (Log2.isLoggable("FloatingWindowManager", Log.DEBUG)) {
				Log2.debug("FloatingWindowManager",
						"RefreshTask isHome = " + isHome + "isShowing = "
								+ isShowing + ", isBlocked = " + isBlocked);
			}
			// Example: on home with isBlocked false and the icon hidden, the icon is shown;
			// leaving home or becoming blocked while it is shown removes it.
			if (isHome && !isBlocked) {
				if (!isShowing) {
					showFloatingIconWindow();
				}
			} else {
				if (isShowing) {
					removeFloatingIconWindow();
				}
			}
		}
	}

	private RefreshTask refreshTask = new RefreshTask();

	public void start() {

		if (Log2.isLoggable("FloatingWindowManager", Log.DEBUG)) {
			Log2.debug("FloatingWindowManager", "start() mStarted = " + started);
		}
		// Checking started under the lock keeps start and stop from registering or unregistering
		// twice.
		synchronized (lock) {
			if (!started) {
				// Drops any view left pending from before, so only setPendingInfo calls made after
				// start can open a window.
				takePendingInfo();

				WidgetBlockMonitor.getInstance().addObserver(this);

				HomeScreenDecider.getInstance(appContext).start();
				HomeScreenDecider.getInstance(appContext).addObserver(this);
				// The first refresh goes through the UI thread right away instead of waiting for
				// an observer notification.
				UiThread.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						SensorHub.getInstance(appContext).refreshAll();
						refreshTask.run();
					}
				});

				started = true;
			}
		}
	}

	public void stop() {
		if (Log2.isLoggable("FloatingWindowManager", Log.DEBUG)) {
			Log2.debug("FloatingWindowManager", "stop() mStarted = " + started);
		}
		synchronized (lock) {
			if (started) {

				UiThread.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						removeFloatingIconWindow();
						SensorHub.getInstance(appContext).pauseAll();
					}
				});
				HomeScreenDecider.getInstance(appContext).deleteObserver(this);
				HomeScreenDecider.getInstance(appContext).stop();
				started = false;

				takePendingInfo();

				WidgetBlockMonitor.getInstance().deleteObserver(this);
			}
		}
	}

	public void setStatusBarHeight(int height) {
		statusBarHeight = height;
	}

	AliveLock aliveLock = null;

    /**
     * A view to open in the big window; it is used once, and only while its condition reports
     * eligible.
     */
    private static class PendingInfo {
        String viewName;
        ShowCondition condition;
        
        private boolean isValid() {
            boolean valid = false;
            
            if (!TextUtils.isEmpty(viewName) && (condition != null) && condition.isEligible()) {
                valid = true;
            }
            
            return valid;
        }
    };
    
    public interface ShowCondition {
        boolean isEligible();
    }

	private PendingInfo pendingInfo;

	/**
	 * Replaces any earlier pending view; the next showPendingWindow call uses it and clears it.
	 */
	public void setPendingInfo(final String viewName, final ShowCondition condition) {
		pendingInfo = new PendingInfo();
		pendingInfo.condition = condition;
        pendingInfo.viewName = viewName;
	}
    
    public boolean showPendingWindow() {
        boolean isShowing = false;
        
        // Taking the info clears it, so it is used at most once, even when it is invalid.
        PendingInfo info = takePendingInfo();
        
        if (info != null) {
            if (info.isValid()) {
                FloatingViewManager.getInstance(appContext).updateViewName(info.viewName);
                ((FloatingIcon) floatingIcon).openBigWindow();
                isShowing = true;
            }
        }
        
        return isShowing;
    }
	
	public PendingInfo takePendingInfo() {
	    PendingInfo info = pendingInfo;
	    pendingInfo = null;
	    
	    return info;
	}

    public void showFloatingIconWindow() {
	    	if (Log2.isLoggable("FloatingWindowManager", Log.DEBUG)) {
	    		Log2.debug("FloatingWindowManager", "showFloatingIconWindow() mIsVisible = " + visible);
	    	}

		if (!visible.getAndSet(true)) {
			SensorHub.getInstance(appContext).startAll();

			aliveLock = (new AliveLockManagerDelegate(appContext)).acquire("FloatingWindowManager");
			
			floatingIcon = new FloatingIcon(appContext);
			floatingIcon.show();
			drainThreatQueue();
			if( floatingIcon instanceof FloatingIcon )
			{
				Log2.debug("Share_Trigger", "showFloatingIconWindow()");
				
				// shown is set only if handleLastShareUri2 runs the callback before returning. In
				// that case the share view opens and no pending view is shown from here.
				final AtomicBoolean shown = new AtomicBoolean(false);
				
				ShareSessionUtils.handleLastShareUri2(appContext, new Runnable() {
					@Override
					public void run() {
						shown.set(true);
						Log2.debug("Share_Trigger", "call openBigWindow() from showFloatingIconWindow()" );
						FloatingViewManager.getInstance(appContext)
							.updateViewName(DetailsWindowManagerImpl.VIEW_NAME_SHARE);
		                ((FloatingIcon) floatingIcon).openBigWindow();
					}
				});
				if (!shown.get()) {
				    // Otherwise a valid pending view is opened in a later UI thread pass.
				    UiThread.post(new Runnable() {
                        @Override
                        public void run() {
                            showPendingWindow();
                        }
                    });
				}
			}
		}
	}

	public void removeFloatingIconWindow() {
	    	if (Log2.isLoggable("FloatingWindowManager", Log.DEBUG)) {
	    		Log2.debug("FloatingWindowManager", "removeFloatingIconWindow() mIsVisible = " + visible);
	    	}
		if (visible.getAndSet(false)) {
			SensorHub.getInstance(appContext).stopAll();

			// The lock taken in showFloatingIconWindow is released here.
			aliveLock.release(appContext);

			floatingIcon.setStatusBarHeight(statusBarHeight);
			floatingIcon.remove();
			floatingIcon = null;
		}
	}

	public void markFloatingWindowRemoved() {
		// Sets the float_window_removed flag on a background task.
		TaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				AssistantStorage.putBoolean(appContext,
						"float_window_removed",
						true);
			}
		});
	}

	public int getStatusBarHeight() {
		// Zero means the height is not yet known: the id of the internal status_bar_height
		// dimension is read by reflection and converted to pixels. Any failure is ignored and
		// leaves 0, so the next call tries again. setStatusBarHeight can set the value directly.
		if (statusBarHeight == 0) {
			try {
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object obj = c.newInstance();
				Field field = c.getField("status_bar_height");
				int x = (Integer) field.get(obj);
				statusBarHeight = appContext.getResources().getDimensionPixelSize(x);
			} catch (Exception e) {
			}
		}

		return statusBarHeight;
	}

	@Override
	public void update(Observable o, Object arg) {
    		// Every change from either observed source triggers a refresh on the UI thread.
    		UiThread.runOnUiThread(refreshTask);
	}
}
