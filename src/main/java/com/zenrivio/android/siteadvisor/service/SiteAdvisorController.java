/*
 * Process-wide controller that starts and stops SiteAdvisorService. start marks the controller as
 * running by creating a service connection, then sends the service a start intent followed by a
 * refresh intent. stop unbinds if bound, stops the service, clears its task lists and discards the
 * singleton, so the next getInstance builds a fresh controller. These transitions are guarded by
 * one static ReentrantLock, which start and stop hold while calling isRunning, which takes it
 * again.
 */
package com.zenrivio.android.siteadvisor.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.utils.PackageUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

public class SiteAdvisorController {

	// Lock to protect initialization
	private static final ReentrantLock lock = new ReentrantLock();
	// Singleton instance
	private static SiteAdvisorController instance = null;
	private final Context appContext;
	private Connection connection;
	private Handler handler;
	private final ArrayList<Runnable> pendingTasks;
	private final ArrayList<Runnable> configurationTasks;
	/**
	 * Single-thread pool, so tasks submitted here run one at a time in submission order.
	 */
	public ExecutorService executor = null;

	/**
	 * Class used for the connection to the SiteAdvisor service
	 */
	private class Connection implements ServiceConnection {
		private Context context = null;
		private IBinder binder = null;
		/**
		 * Action to run once when the next connection succeeds; cleared after it runs.
		 */
		private Runnable pendingAction = null;

		Connection(Context context) {
			this.context = context;
		}

		public void bind(Runnable action) {
			pendingAction = action;
			Intent intent = new Intent(context, SiteAdvisorService.class);
			context.bindService(intent, this, Context.BIND_AUTO_CREATE);
		}

		public boolean isConnected() {
			return binder != null;
		}

		/**
		 * See {@link android.content.ServiceConnection#onServiceConnected(ComponentName, IBinder)} .
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is stored before the pending action runs, so the action already sees
			// isConnected() as true.
			this.binder = binder;
			if (pendingAction != null) {
				pendingAction.run();
				pendingAction = null;
			}
		}

		/**
		 * See {@link android.content.ServiceConnection#onServiceDisconnected(ComponentName)} .
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			binder = null;
			// After the connection is lost, rebinds from the main thread with no pending action;
			// BIND_AUTO_CREATE creates the service again if needed.
			handler.post(new Runnable() {
				@Override
				public void run() {
					bind(null);
				}
			});
		}
	}

	/**
	 * Internal constructor
	 */
	private SiteAdvisorController(Context context) {
		appContext = context.getApplicationContext();
		handler = new Handler(Looper.getMainLooper());
		pendingTasks = new ArrayList<Runnable>();
		configurationTasks = new ArrayList<Runnable>();
		// initialize a thread pool of a single thread
		executor = Executors.newFixedThreadPool(1);
	}

	public static synchronized SiteAdvisorController getInstance(Context context) {

		// always keep the application context
		if (instance == null) {
			// Only the application context is kept, so the singleton holds no activity.
			instance = new SiteAdvisorController(context.getApplicationContext());
		}

		return instance;
	}

	private void startServices(Context context) {
		try {
			lock.lock();
			// The start intent goes first, then the refresh intent that makes the service attach
			// its browser detectors; failures are logged, not thrown.
			sendStartIntent(context);
			sendRefreshIntent(context);
		} catch (Exception e) {
			Log2.debug("SiteAdvisorContext", "", e);
		} finally {
			lock.unlock();
		}
	}

	// Send an intent to the SiteAdvisor Service to initiate processing
	private static void sendStartIntent(Context context) {
		// startService also starts the service if it isn't running.
		Intent intent = new Intent(context, SiteAdvisorService.class);
		intent.setAction("com.zenrivio.android.siteadvisor.990E781B_F8E8_4c00_B2C7_18C27EBEB11C");
		intent.setData(PackageUtils.getPackageUri(context));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startService(intent);
	}

	// Send an intent to the SiteAdvisor Service to initiate configuring the
	// browsers
	private static void sendRefreshIntent(Context context) {
		// startService also starts the service if it isn't running.
		Intent intent = new Intent(context, SiteAdvisorService.class);
		intent.setAction("com.zenrivio.android.siteadvisor.E103DE07_3B80_4490_9D33_D1E830D0E456");
		intent.setData(PackageUtils.getPackageUri(context));
		context.startService(intent);
	}

	// Start the SiteAdvisor core service
	public void start() {
		try {
			lock.lock();
			if (!isRunning()) {
				// connection must be set before the intents go out: SiteAdvisorService.onCreate
				// stops itself unless isRunning, which only checks that connection is non-null.
				if (connection == null) {
					connection = new Connection(appContext);

				}
				instance.startServices(appContext);
			}
		} finally {
			lock.unlock();
		}
	}

	public boolean isRunning() {
		try {
			lock.lock();
			// Running means a Connection object exists, not that a binding is up.
			return (instance.connection != null);
		} finally {
			lock.unlock();
		}
	}
	
	public synchronized void stop() {
		try {
			lock.lock();
			if (isRunning()) {
				instance.handler = null;
				if(instance.connection != null &&
						instance.connection.isConnected()) {
					// connection is cleared here only when bound; the instance itself is discarded
					// in the finally block either way.
					instance.appContext.unbindService(instance.connection);
					instance.connection = null;
				}
				if (instance.appContext != null) {
					Intent intent = new Intent(instance.appContext,SiteAdvisorService.class);
					instance.appContext.stopService(intent);
				}
				instance.pendingTasks.clear();
				instance.configurationTasks.clear();
			}
		} finally {
			// Clearing the singleton even on failure means a later getInstance returns a new,
			// stopped controller.
			instance = null;
			lock.unlock();
		}
	}

	protected Collection<Runnable> getConfigurationTasks() {
		// Read-only view; SiteAdvisorService runs these tasks when the locale changes.
		return Collections.unmodifiableCollection(configurationTasks);
	}

}
