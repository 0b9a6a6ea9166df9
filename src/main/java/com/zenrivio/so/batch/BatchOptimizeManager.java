/*
 * Runs one batch optimization at a time on a background task: battery setting changes, a memory
 * cleanup and a storage clean, each optional. startOptimize claims the running flag, stores the
 * options and a progress tracker in shared fields, and submits AutoOptimizeTask. The task posts
 * start, per-item progress and end notifications through TaskExecutor.post, first to the run's own
 * listener and then to registered ones. It blocks on a lock-guarded paused flag until the storage
 * scan finishes. It then clears the flag, sends a wearable notification and records the optimize
 * times. getInstance must first be called with a non-null context.
 */
package com.zenrivio.so.batch;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.wearable.PutDataMapRequest;
import com.zenrivio.android.collect.ItemStore;
import com.zenrivio.android.collect.ListItemStore;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableRunnable;
import com.zenrivio.batteryadvisor.control.SettingControlManager;
import com.zenrivio.batteryadvisor.estimate.TimeEstimator;
import com.zenrivio.batteryadvisor.newmode.OptimizationExecutor;
import com.zenrivio.batteryadvisor.newmode.OptimizationGroup;
import com.zenrivio.batteryadvisor.newmode.OptimizationItem;
import com.zenrivio.batteryadvisor.newmode.OptimizationManager;
import com.zenrivio.batteryadvisor.optimize.OptimizeRecorder;
import com.zenrivio.batteryadvisor.storage.BaStorageAgent;
import com.zenrivio.batteryadvisor.utils.TimeFormatter;
import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.cleaner.storage.CleanData.CleanProgress;
import com.zenrivio.cleaner.storage.ScanSession;
import com.zenrivio.mc.data.McStorage;
import com.zenrivio.remaintimelib.RemainTimeManager;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.sc.CleanManager;
import com.zenrivio.sc.StorageCleanManager.ScanListener;
import com.lorberia.utils.WearableDataSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class BatchOptimizeManager {
	/**
	 * Created lazily; stays null until getInstance receives a non-null context.
	 */
	private static BatchOptimizeManager instance = null;

	private Context context = null;
	/**
	 * Set by startOptimize with compareAndSet and cleared by the task only after the end
	 * notification is posted.
	 */
	private AtomicBoolean running = new AtomicBoolean(false);
	private Object lock = new Object();
	/**
	 * Set to true just before the storage scan starts and set back to false by the scan's finish
	 * callback. waitWhileBusy waits on lock until then.
	 */
	private boolean paused = false;
	/**
	 * Maps item keys to string resource ids. It is filled once, in the constructor, with nine
	 * keys.
	 */
	private Map<String, Integer> itemNameRes = new HashMap<String, Integer>();
	
	/**
	 * Registered listeners, each notified after the run's own listener.
	 */
	private ItemStore<OptimizeListener> listeners = new ListItemStore<OptimizeListener>();
	
	public static interface OptimizeListener {
		void onStarted(OptimizeOptions options);
		void onProgress(OptimizeOptions options, String item);
		void onEnded(OptimizeOptions options, OptimizeResult result);
	}
	
	private BatchOptimizeManager() {
		this.itemNameRes.put("bt", ResourceIds.StringRes.ba_item_name_bt);
		this.itemNameRes.put("data", ResourceIds.StringRes.ba_item_name_data);
		this.itemNameRes.put("sync", ResourceIds.StringRes.ba_item_name_sync);
		this.itemNameRes.put("wifi", ResourceIds.StringRes.ba_item_name_wifi);
		this.itemNameRes.put("vibrate", ResourceIds.StringRes.ba_item_name_vibrate);
		this.itemNameRes.put("timeout", ResourceIds.StringRes.ba_item_name_timeout);
		this.itemNameRes.put("brightness", ResourceIds.StringRes.ba_item_name_brightness);
		this.itemNameRes.put("mc", ResourceIds.StringRes.mc_item_name_memory);
		this.itemNameRes.put("sc", ResourceIds.StringRes.sc_item_name_storage);
	}
	
	/**
	 * Synchronized so only one instance is ever created. Once it exists, later calls return it
	 * whatever context they pass.
	 */
	public static synchronized BatchOptimizeManager getInstance(Context context) {
		if(instance == null && context != null) {
			instance = new BatchOptimizeManager();
			instance.context = context.getApplicationContext();
		}
		
		return instance;
	}
	
	public int getItemNameRes(String itemKey) {
		// A null or empty key gives 0. A non-empty key must be one of the nine keys put in the
		// constructor; for example, "bt" gives ba_item_name_bt.
		return TextUtils.isEmpty(itemKey) ? 0 : this.itemNameRes.get(itemKey);
	}
	
	public void addListener(OptimizeListener listener) {
		if(listener != null) {
			this.listeners.add(listener);
		}
	}
	
	public void removeListener(OptimizeListener listener) {
		if(listener != null) {
			this.listeners.remove(listener);
		}
	}
	
	public boolean isRunning() {
		return this.running.get();
	}
	
	public boolean isInPowerSaveMode() {
		// Only mode 2 counts as power-save here. In that mode the task skips the battery settings.
		int mode = RemainTimeManager.getInstance(this.context).getMode();
		return (mode == 2);
	}
	
	/**
	 * Returns false while a run is active. Each started call replaces the shared options and progress,
	 * and the notify runnables keep the ones current when they were posted.
	 */
	public boolean startOptimize(boolean optBrightness, List<String> optSettings, boolean optMemory, boolean optStorage, OptimizeListener listener) {
		boolean started = false;
		
		// Fails while a run holds the flag, and then returns false without touching options or
		// progress.
		if(!this.running.compareAndSet(false, true)) {
			if(Log2.isLoggable("BatchOptimizeMgr", Log.DEBUG)) {
				Log2.debug("BatchOptimizeMgr", "auto optimize already in progress.");
			}
		} else {
			if(Log2.isLoggable("BatchOptimizeMgr", Log.DEBUG)) {
				Log2.debug("BatchOptimizeMgr", "auto optimize started.");
			}
			
			this.options = new OptimizeOptions(optBrightness, optSettings, optMemory, optStorage, listener);
			this.progress = new ProgressTracker(this.options);
			
			// The running flag is claimed above, before the shared options are replaced, so only
			// one call can start a task.
			TaskExecutor.execute(new AutoOptimizeTask());
			
			started = true;
		}
		
		return started;
	}
	
	/**
	 * The runnable reports the options captured at posting time, not whatever the field holds when
	 * it runs.
	 */
	private void notifyStarted() {
		final OptimizeOptions options = this.options;
		TaskExecutor.post(new TraceableRunnable("SO", "notify_started") {
			@Override
			public void run() {
				if(options.listener != null) {
					options.listener.onStarted(options);
				}
				
				if(listeners.size() > 0) {
					for(OptimizeListener listener : listeners.getItems()) {
						listener.onStarted(options);
					}
				}
			}
		});
	}
	
	/**
	 * The item is added to the tracker inside the runnable, so the tracker fills in posting order
	 * on the executor side.
	 */
	private void notifyProgress(final String item) {
		final OptimizeOptions options = this.options;
		final ProgressTracker progress = this.progress;
		TaskExecutor.post(new TraceableRunnable("SO", "notify_progress") {
			@Override
			public void run() {
				progress.addItem(item);
						
				if(options.listener != null) {
					options.listener.onProgress(options, item);
				}
				
				if(listeners.size() > 0) {
					for(OptimizeListener listener : listeners.getItems()) {
						listener.onProgress(options, item);
					}
				}
			}
		});
	}
	
	/**
	 * Only the notification is posted; reportPerformance runs straight away on the task's own
	 * thread.
	 */
	private void notifyEnded(final OptimizeResult result) {
		final OptimizeOptions options = this.options;
		TaskExecutor.post(new TraceableRunnable("SO", "notify_ended") {
			@Override
			public void run() {
				if(options.listener != null) {
					options.listener.onEnded(options, result);
				}
				
				if(listeners.size() > 0) {
					for(OptimizeListener listener : listeners.getItems()) {
						listener.onEnded(options, result);
					}
				}
			}
		});
		
		reportPerformance();
	}
	
	/**
	 * Shared by the task and the notify methods; null until the first successful startOptimize.
	 */
	private OptimizeOptions options = null;
	private ProgressTracker progress = null;
	
	public class OptimizeOptions {
		public final boolean optimizeBattery;
		public final List<String> items;
		public final boolean optimizeMemory;
		public final boolean optimizeStorage;
		public final OptimizeListener listener;
		
		public OptimizeOptions(boolean ob, List<String> items, boolean om, boolean os, OptimizeListener listener) {
			this.optimizeBattery = ob;
			this.optimizeMemory = om;
			this.optimizeStorage = os;
			this.listener = listener;
			this.items = items;
		}
	}
	
	/**
	 * Starts as all zeros. The storage scan's finish callback later writes its freed size into
	 * timeLeft.
	 */
	public class OptimizeResult {
		public OptimizationGroup selectedItems;
		public OptimizationGroup optimizeItems;
		public List<String> skippedItems;
		public long timeLeft;
		public final int startPercent;
		public final int endPercent;
		
		public OptimizeResult(int startPercent, int endPercent, int timeLeft) {
			this.startPercent = startPercent;
			this.endPercent = endPercent;
			this.timeLeft = timeLeft;
		}
	}
	
	/**
	 * Records the item keys in the order their progress notifications run.
	 */
	public class ProgressTracker {
		public final OptimizeOptions options;
		
		private List<String> progressItems = new LinkedList<String>();
		
		public ProgressTracker(OptimizeOptions options) {
			this.options = options;
		}
		
		public void addItem(String itemKey) {
			this.progressItems.add(itemKey);
		}
	}
	
	class AutoOptimizeTask extends TraceableRunnable {
		
		public AutoOptimizeTask() {
			super("SO", "auto_optimize");
		}
		
		@Override
		public void run() {
			// The flag was set by startOptimize; the task runs only while it is set, and the flag
			// is cleared after the end notification is posted.
			if(running.get()) {
				notifyStarted();
				
				if(Log2.isLoggable("BatchOptimizeMgr", Log.DEBUG)) {
					Log2.debug("BatchOptimizeMgr", "optimize started.");
				}
				
				// The result starts with 0 for both percents and 0 for timeLeft. The battery and
				// storage steps fill in the fields they own.
				BatchOptimizeManager.OptimizeResult result = new BatchOptimizeManager.OptimizeResult(0, 0, 0);
				
				if(options != null) {
					// optimize battery settings
					if(options.optimizeBattery && !isInPowerSaveMode()) {
						
						// optimize
						OptimizationExecutor em = OptimizationManager.getInstance(context).getExecutor();
				        OptimizationGroup selectedItems = null;
				        	
				        // An explicit item list builds a group whose values come from the "manual"
				        // group. A null or empty list uses the "semi_manual" group as is.
				        if(options.items != null && options.items.size() > 0) {
				            selectedItems = collectItems();
				        } else {
				            selectedItems = OptimizationManager.getInstance(context).getGroup("semi_manual");
				        }
				        
				        if(null != selectedItems) {
				        	result.selectedItems = selectedItems;
				        		
				            result.optimizeItems = em.execute(selectedItems, false);
				            
				            List<OptimizationItem> items = selectedItems.getItems();
				            
				            Map<String, Object> itemsMap = new HashMap<String, Object>();
				            
				            // Each item gets a progress notification and then a one-second pause,
				            // so three items add about three seconds.
				            for(OptimizationItem item : items) {
				            	itemsMap.put(item.key, item.value);
				            	
				            	notifyProgress(item.key);
				            	
				            	try {
				            		Thread.sleep(1000);
				            	} catch(Exception ex) {}
				            }
				            
				            List<String> skippedItems = new ArrayList<String>();
				            
				            List<OptimizationItem> selectedItems2 = result.selectedItems.getItems();
				            
				            // update the system settings awhile until success.
				            for(int i=0; i<5; i++) {
					            for(OptimizationItem item : selectedItems2) {
					            	if(skippedItems.contains(item.key)) {
					            		continue;
					            	}
					            	
					            	try {
						            	if(!SettingControlManager.getInstance(context).getControl(item.key).apply(item.value)) {
						            		skippedItems.add(item.key);
					            		}
					            	} catch(Exception ex) {
					            		
					            	}
					            }
					            
					            if(skippedItems.size() == selectedItems2.size()) {
					            	break;
					            }
					            
				            	try {
				            		Thread.sleep(1000);
				            	} catch(Exception ex) {}
					        }
				            
				            result.skippedItems = skippedItems;
				            
				            TimeEstimator ta = TimeEstimator.getInstance(context);
		        			// The cast applies before the division, so the estimate is truncated
		        			// to int and then divided into whole hours; for example, 5,400,000
		        			// gives 1.
		        			int timesDiff = (int) ta.estimate(itemsMap) / 3600000;
				        }
					}
					
					// optimize memory
					if(options.optimizeMemory) {
						// Processes are killed before the refresh, and the "mc" progress is posted
						// only after both calls.
						ProcessKiller.getInstance(context).killProcesses();
						ProcessKiller.getInstance(context).refresh();
						notifyProgress("mc");
					}
					
					// optimize storage
					if(options.optimizeStorage) {
						// onScanFinish stores the freed size in the result and then releases the
						// task blocked in waitWhileBusy.
						ScanListener listener = new ScanListener() {
						
							@Override
							public void onScanStart(ScanSession scanner) {
								Log2.debug("BatchOptimizeMgr", "storage clean started.");
							}
							
							@Override
							public void onScanProgress(ScanSession scanner, CleanProgress progress) {
								
							}

							@Override
							public void onScanFinish(ScanSession scanner) {
								result.timeLeft = scanner.getStatistics().freedSize;
								
								releaseWait();
								
								Log2.debug("BatchOptimizeMgr", "storage clean ended.");
								
								if(Log2.isLoggable("BatchOptimizeMgr", Log.DEBUG)) {
									Log2.debug("BatchOptimizeMgr", "Freed: " + scanner.getStatistics().freedSize);
								}
							}

						};

						// Set before the listener is added and the scan starts, so a finish that
						// arrives before waitWhileBusy still clears it and the wait returns at
						// once.
						paused = true;
						CleanManager.getInstance(context).getStorageManager().addSyncScanListener(listener);
						CleanManager.getInstance(context).getStorageManager().startSyncScan();
						// Blocks this task thread until onScanFinish calls releaseWait. If that
						// callback never fires, the task stays here.
						waitWhileBusy();
						
						notifyProgress("sc");
						
						// The listener is removed after the wait, so later scans no longer reach
						// this run's result.
						CleanManager.getInstance(context).getStorageManager().removeSyncScanListener(listener);
					}
				}

				try {
            		Thread.sleep(2000);
            	} catch(Exception ex) {}
				
				// The end notification is posted before the flag is cleared. The wearable
				// notification and the time records follow afterwards.
				notifyEnded(result);
				
				// Once this succeeds, a new startOptimize can begin, even while this run's
				// notifications are still pending.
				if(running.compareAndSet(true, false)) {
					if(Log2.isLoggable("BatchOptimizeMgr", Log.DEBUG)) {
						Log2.debug("BatchOptimizeMgr", "optimize ended.");
					}
				}
				
				sendWearableNotification();
				
				// update last optimize time.
				BaStorageAgent.putString(context, "ba.cfg", "so_last_batch_optimize", String.valueOf(System.currentTimeMillis()));
				
				// The clean time and the optimize time are written after the run ends, whichever
				// steps the options enabled.
				McStorage.setLastCleanTime(context, System.currentTimeMillis());
				
				OptimizeRecorder.getInstance(context).setLastOptimizeTime(System.currentTimeMillis());
				OptimizeRecorder.getInstance(context).update();
			}
		}
	}
	
	/**
	 * Puts action 5 and the formatted remaining time under the path "/notification/", and leaves
	 * delivery to the sender once a device is connected.
	 */
	private void sendWearableNotification() {
		WearableDataSender sender = WearableDataSender.getInstance();
		PutDataMapRequest req = PutDataMapRequest.create("/notification/");
		req.getDataMap().putInt("action", 5);
		req.getDataMap().putString("title", formatRemainingTime());

		sender.sendDataWhenConnected(context, req);

		Log2.debug("BatchOptimizeMgr", "sending Data");
	}
	
	private String formatRemainingTime() {
        
        {
            // Reads the remaining battery time in milliseconds and returns it formatted as text by
            // TimeFormatter.
            long remainingTime = RemainTimeManager.getInstance(context).getRemainingMillis();
    
            TimeFormatter fmt = new TimeFormatter(0);
            fmt.setTotalMillis(remainingTime);
            
    
            return(fmt.format(context, false));
        }
    }
	
	private void reportPerformance() {
    	
    	ReportManager2 rm2 = new ReportManagerDelegate(context);
    	// The report is built and sent only while the report manager says it is available;
    	// otherwise nothing is reported.
    	if(rm2.isAvailable2()) {
    		// Rounds down to a multiple of ten; for example, 87 becomes 80.
    		int remainingPercent = (RemainTimeManager.getInstance(context).getRemainingPercent() / 10) * 10;

	    	TimeFormatter formatter = new TimeFormatter(0);
	    	formatter.setTotalMillis(RemainTimeManager.getInstance(context).getRemainingMillis());

	    	// Counts whole hours, with each day worth 24; for example, 1 day and 5 hours gives 29.
	    	int hours = (int) ((formatter.getDays() * 24L) + formatter.getHours());

	    	// Rounded down to tens the same way as the battery percent.
	    	int memoryPercent = (ProcessKiller.getInstance(context).getMemoryPercent() / 10) * 10;

	    	if (Log2.isLoggable("BatchOptimizeMgr", Log.DEBUG)) {
	    		Log2.debug("BatchOptimizeMgr", "remaining percent: " + remainingPercent + ", hours: " + hours + ", memoryPercent: " + memoryPercent);
	    	}
	    	
	    	Report report = ReportBuilder.create("event");
	    	report.put("event", "performance_optimize");
	    	report.put("category", "Performance");
	    	report.put("action", "Optimize");
	    	report.put("feature", "Performance");
	    	report.put("screen", "Performance - Main Screen");
	    	report.put("interactive", Boolean.toString(true));
	    	report.put("desired", Boolean.toString(true));
	    	report.put("userInitiated", Boolean.toString(true));
	    	report.put("&cd16", String.valueOf(remainingPercent));
	    	report.put("&cd17", String.valueOf(hours));
	    	report.put("&cd18", String.valueOf(memoryPercent));
	    	
	    	rm2.report2(report);
    	}
    }
	
	/**
	 * Returns an unnamed group. It stays empty when no executor exists, and an exception partway
	 * through keeps the items added so far.
	 */
	private OptimizationGroup collectItems() {
		final OptimizationGroup selectedItems = new OptimizationGroup("");
		if(OptimizationManager.getInstance(context).getExecutor() != null) {
			try {
				for(String item : options.items) {
					OptimizationItem selectedItem = new OptimizationItem();
					selectedItem.key = item;
					selectedItem.value = findItemValue(item);
					selectedItems.addItem(selectedItem);
				}
			} catch(Exception ex) {
				
			}
		}
		
		return selectedItems;
	}
	
	/**
	 * Returns the value of the first item in the "manual" group whose key equals the given one, or
	 * null when there is no group or no match.
	 */
	private Object findItemValue(String item) {
		OptimizationGroup group = OptimizationManager.getInstance(context).getGroup("manual");
		
		if(group != null && group.getItems() != null) {
			for(OptimizationItem selectedItem : group.getItems()) {
				if(item.equals(selectedItem.key)) {
					return selectedItem.value;
				}
			}
		}
		
		return null;
	}
	
	private void waitWhileBusy() {
		synchronized(lock) {
			// Rechecks paused after every wakeup. An interrupt is logged, and waiting continues
			// until paused is false.
			while(paused) {
				try {
					lock.wait();
				} catch (InterruptedException ex) {
					Log2.debug("BatchOptimizeMgr", "", ex);
				}
			}
		}
	}

	private void releaseWait() {
		synchronized(lock) {
			// Cleared under the same lock the waiter holds, and notifyAll wakes every waiting
			// thread.
			paused = false;
			lock.notifyAll();
		}
	}
}
