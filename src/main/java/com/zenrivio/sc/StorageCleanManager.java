/*
 * Runs storage scans and clean jobs and relays their callbacks to registered listeners on the
 * handler from TaskExecutor. There are two ScanTask objects: an asynchronous one with four
 * cleaners and a sync one with the cache cleaner plus an optional thumbnail cleaner. Each builds a
 * ScanController only when asked, hands its session to the shared StorageCleaner, and drops it
 * when the scan finishes, so the next request builds a new one. Clean requests go through
 * CleanTaskRegistry, which creates a CleanTask, attaches its listener and starts a CleanerJob; the
 * task records cleaned items, removes itself from the registry on finish and broadcasts the freed
 * size.
 */
package com.zenrivio.sc;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.zenrivio.android.collect.ListItemStore;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.cleaner.storage.CacheCleaner;
import com.zenrivio.cleaner.storage.CleanData.CleanItem;
import com.zenrivio.cleaner.storage.CleanData.CleanProgress;
import com.zenrivio.cleaner.storage.Cleaner;
import com.zenrivio.cleaner.storage.CleanerJob;
import com.zenrivio.cleaner.storage.CleanerJob.CleanerListener;
import com.zenrivio.cleaner.storage.DownloadsCleaner;
import com.zenrivio.cleaner.storage.ScanSession;
import com.zenrivio.cleaner.storage.ScanSession.ScanCallback;
import com.zenrivio.cleaner.storage.ScanSession.ScanSessionBuilder;
import com.zenrivio.cleaner.storage.TempFileCleaner;
import com.zenrivio.cleaner.storage.ThumbnailCleaner;
import com.zenrivio.sc.fileinfo.FileInfoManager;
import com.zenrivio.sc.utils.FeatureGate;
import com.zenrivio.sc.utils.SizeFormatter;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StorageCleanManager {
	private Context context;
	private ScanTask scanTask;
	private ScanTask syncScanTask;
	private CleanTaskRegistry cleanTasks;
	private FileInfoManager fileInfoManager;
	

	/**
	 * fileInfoManager stays null here and is created on the first getFileInfoManager call.
	 */
	public StorageCleanManager(Context c) {
		context = c.getApplicationContext();
		scanTask = new ScanTask(context);
		syncScanTask = new ScanTask(context, true);
		cleanTasks = new CleanTaskRegistry(context);
	}
	
	/**
	 * Reads the value as a string preference, default "10", and parses it; a stored value that is
	 * not a whole number makes Integer.parseInt throw NumberFormatException.
	 */
	public static int getBigFileThreshold(Context context) {
		String strVal = PreferenceManager.getDefaultSharedPreferences(context).getString(CleanManager.PREF_SC_BIG_FILE_THRESHOLD, "10");
		int threshold = Integer.parseInt(strVal);
		return threshold;
	}
	
	/**
	 * Same parsing as getBigFileThreshold, with "30" as the default.
	 */
	public static int getLowStorageThreshold(Context context) {
		String strVal = PreferenceManager.getDefaultSharedPreferences(context).getString(CleanManager.PREF_SC_STORAGE_LOW_THRESHOLD, "30");
		int threshold = Integer.parseInt(strVal);
		return threshold;
	}

	public interface ScanListener {
		public void onScanStart(ScanSession session);
		public void onScanProgress(ScanSession session, CleanProgress progress);
		public void onScanFinish(ScanSession session);
	}
	
	public interface CleanListener {
		public void onCleanStart(CleanerJob job);
		public void onCleanProgress(CleanerJob job, CleanProgress progress);
		public void onCleanFinish(CleanerJob job, Map<String, List<CleanItem>> cleanedFiles);
	}
	
	/**
	 * Pairs one ScanSession with the cleaners added to it and the latest progress; progress is
	 * volatile because scan callbacks write it under the ScanTask lock while getProgress reads it
	 * without any lock.
	 */
	public static class ScanController {
		private volatile CleanProgress progress = new CleanProgress();
		/**
		 * ScanTask fills this list first, then adds each entry to the session in the same order.
		 */
		public List<Cleaner> pendingScanners = new ArrayList<Cleaner>();
		public final ScanSession scanner;
		
		public ScanController(ScanSession scanner) {
			this.scanner = scanner;
		}
		
		public CleanProgress getProgress() {
			return this.progress;
		}
		
		public void setProgress(CleanProgress progress) {
			this.progress = progress;
		}
	}
	
	/**
	 * Wraps one CleanerJob: it listens to the job, groups each cleaned item by its key, and
	 * reposts start, progress and finish to its CleanListeners on the handler. cleanerTask is
	 * guarded by this object's lock and becomes null once the clean finishes or is stopped.
	 */
	public static class CleanTask implements CleanerListener {
		private CleanerJob cleanerTask;
		private Handler handler;
		private ListItemStore<CleanListener> listeners;
		private Map<String, List<CleanItem>> cleanedFiles;
		private final Map<String, List<CleanItem>> initialFiles;
		private Context context;
		private CleanTaskRegistry owner;
		private Object ownerKey;
		
		/**
		 * Copies the incoming map one list at a time, so later edits to the caller's lists do not
		 * change initialFiles.
		 */
		private CleanTask(Context c, Object ownerKey, Map<String, List<CleanItem>> initialFiles, CleanTaskRegistry owner) {
			handler = TaskExecutor.getHandler();
			listeners = new ListItemStore<CleanListener>();
			cleanedFiles = new HashMap<String, List<CleanItem>>();
			this.initialFiles = new HashMap<String, List<CleanItem>>();
			context = c.getApplicationContext();
			this.owner = owner;
			this.ownerKey = ownerKey;
			for (String key : initialFiles.keySet()) {
				this.initialFiles.put(key, new ArrayList<CleanItem>(initialFiles.get(key)));
			}
		}

		/**
		 * broadcast the freed storage size to the after-task widget
		 */
		private void sendCleanBroadcast(long cleanedSize){
	        Intent i = QuaveVexIntents.WIDGET_AFTER_TASK_RECEIVER.createIntent(context);
	        i.putExtra("after_task_ad_screen", 5);
	        // The freed size is sent as formatted text rather than as a byte count.
	        String sizeText = SizeFormatter.format(context, cleanedSize, 1);
	        i.putExtra("after_task_ad_storage_size_freed", sizeText);
	        context.sendBroadcast(i);
		}
		
		/**
		 * Starts at most one job per task; if a job already exists the call does nothing. The
		 * listener is attached before the job is handed to StorageCleaner, so callbacks from the
		 * job reach this task.
		 */
		private void startCleanTask(Map<String, List<CleanItem>> files) {
			synchronized (this) {		
					if (cleanerTask == null) {
						cleanerTask = new CleanerJob();
						cleanerTask.setInitialFiles(files);
						cleanerTask.addListener(this);
						CleanManager.getInstance(context).getStorageCleaner().setCleanerJob(cleanerTask);
					}
				}
		}
		
		@Override
		public void onCleanStart() {
			Log2.debug("StoragetCleanManager", "on clean start");
			synchronized (this) {
				if (cleanerTask != null) {
					// Captures the job in a final local so the posted runnable still has it after
					// a finish sets cleanerTask to null.
					final CleanerJob job = cleanerTask;
					this.handler.post(new Runnable() {
						@Override
						public void run() {
							for (CleanListener l : listeners.getItems()) {
								l.onCleanStart(job);
							}
						}					
					});
				}	
			}
		}
		
		@Override
		public void onCleanProgress(final CleanProgress progress) {
			String cleanFilePath = progress.key;
			CleanItem cleanFile = progress.item;
			 // Progress without a key or an item path is only logged; it is neither recorded nor
			 // forwarded to listeners.
			 if(!TextUtils.isEmpty(cleanFilePath) && !TextUtils.isEmpty(cleanFile.path)) {
				 Log2.debug("StoragetCleanManager", "on onCleanProgress! " + cleanFile.path);
				 
				 // cleanedFiles has its own lock, separate from the task lock, and getCleanedFiles
				 // takes the same one; for example, two items reported under the key "cache" end
				 // up in one list of two.
				 synchronized(cleanedFiles) {
					List<CleanItem> list = cleanedFiles.get(cleanFilePath);
					Log2.debug("StoragetCleanManager", "cleanFilePath is " + cleanFile);
					if(list == null) {
						list = new ArrayList<CleanItem>();
						list.add(cleanFile);
						cleanedFiles.put(cleanFilePath, list);
					}
					else {
						list.add(cleanFile);
					}
				}
				 
				synchronized (this) {
					if (cleanerTask != null) {
						final CleanerJob job = cleanerTask;
						this.handler.post(new Runnable() {
							@Override
							public void run() {
								for (CleanListener l : listeners.getItems()) {
									l.onCleanProgress(job, progress);
								}
							}					
						});
					}
				}
			}
			else {
				Log2.debug("StoragetCleanManager", "on onCleanProgress no path!");
			}
		}
		
		public void addListener(CleanListener l) {
			if (!listeners.contains(l)) {
				listeners.add(l);
			}
		}
		
		/**
		 * Reads the cleaned byte count, posts the finish callbacks, detaches from the job and
		 * clears cleanerTask under the lock. Because the posted runnable calls getCleanedFiles
		 * only when it runs, listeners see the items recorded up to that moment.
		 */
		@Override
		public void onCleanFinish() {
			Log2.debug("StoragetCleanManager", "on onClean finish");
			long filesSize = 0;
			synchronized (this) {
				if (cleanerTask != null) {
					filesSize = cleanerTask.getCleanedBytes();
					final CleanerJob job = cleanerTask;
					this.handler.post(new Runnable() {
						@Override
						public void run() {
							for (CleanListener l : listeners.getItems()) {
								l.onCleanFinish(job, getCleanedFiles());
							}
						}					
					});
					cleanerTask.removeListener(this);
					Log2.debug("StoragetCleanManager", "set clean task as null!");
					cleanerTask = null;
				
				}
			}
			
			// Registry removal and the broadcast run outside the lock and also run when
			// cleanerTask was already null, in which case the broadcast reports 0 bytes.
			owner.removeTask(CleanTask.this);
			
			sendCleanBroadcast(filesSize);
			if (Log2.isLoggable("StoragetCleanManager", Log.DEBUG)) {
				Log2.debug("StoragetCleanManager", "fileSize=" + filesSize);
			}
		}
		
		/**
		 * Returns a fresh copy on each call, so callers can change the result without touching
		 * this task.
		 */
		public Map<String, List<CleanItem>> getInitialFiles() {
			Map<String, List<CleanItem>> ret = new HashMap<String, List<CleanItem>>();
			for (String key : initialFiles.keySet()) {
				ret.put(key, new ArrayList<CleanItem>(initialFiles.get(key)));
			}
			
			return ret;
		}
        
        /**
         * Returns null, not an empty map, when nothing has been cleaned, and drops keys whose
         * lists are empty. The lists are shared rather than copied, so a caller holding the result
         * sees items added to them later.
         */
        public HashMap<String, List<CleanItem>> getCleanedFiles() {
        	synchronized (cleanedFiles) {
        		HashMap<String, List<CleanItem>> ret = null;
        		if (cleanedFiles.size() > 0) {
        			ret = new HashMap<String, List<CleanItem>>();
        			for (String key : cleanedFiles.keySet()) {
        				List<CleanItem> cf = cleanedFiles.get(key);
        				if (cf != null && cf.size() > 0) {
        					ret.put(key, cf);
        				}
        			}
        		}
        		
        		return ret;
        	}
        }
		
		/**
		 * Stops the job and then runs onCleanFinish directly, so listeners get a finish right
		 * away; the lock is reentrant, so the nested synchronized block in onCleanFinish does not
		 * block.
		 */
		public void stopClean() {
			
			synchronized (this) {
				if (cleanerTask != null) {
					cleanerTask.stop();
					onCleanFinish();
				}
			}
		}
		
		public CleanerJob getCleanerTask() {
			synchronized (this) {
				Log2.debug("StoragetCleanManager", "get clean task as !" + cleanerTask);
				return cleanerTask;
			}
		}
	}
	
	/**
	 * Holds references to running CleanTasks until each one finishes and calls removeTask.
	 */
	private static class CleanTaskRegistry {
		private List<CleanTask> tasks;
		private final Context context;
		
		private CleanTaskRegistry(Context context) {
			tasks = new ArrayList<CleanTask>();
			this.context = context.getApplicationContext();
		}
		
		/**
		 * Only construction and list insertion are locked. The listener is added before
		 * startCleanTask, so it is in place before the job can report onCleanStart.
		 */
		public CleanTask createTask(Object ownerKey, Map<String, List<CleanItem>> files, CleanListener l) {
			CleanTask cleanTask;
			synchronized (this) {
				cleanTask = new CleanTask(context, ownerKey, files, this);
				tasks.add(cleanTask);
			}
			if (l != null) {
				cleanTask.addListener(l);
			}
			cleanTask.startCleanTask(files);
			
			return cleanTask;
		}
		
		public CleanTask createTask(Map<String, List<CleanItem>> files, CleanListener l) {
			return createTask(null, files, l);
		}
		
		/**
		 * Matches by identity (==), not equals; a null or unknown task leaves the list unchanged.
		 */
		public void removeTask(CleanTask task) {
			synchronized (this) {
				synchronized (this) {
					if (task != null) {
						Iterator<CleanTask> itr = tasks.iterator();
						while (itr.hasNext()) {
							if ((itr.next()) == task) {
								itr.remove();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Holds at most one ScanController at a time and relays its session's callbacks to
	 * ScanListeners on the handler; pendingPaths holds the names of cleaners whose scan has not
	 * yet reported finished.
	 */
	private static class ScanTask implements ScanCallback {
		private Handler handler;
		private List<String> pendingPaths;
		private ScanController scanner;
		private Context context;
		private ListItemStore<ScanListener> listeners;
		private boolean syncMode;
		
		private ScanTask(Context c) {
			this(c, false);
		}
		
		private ScanTask(Context c, boolean syncMode) {
			handler = TaskExecutor.getHandler();
			pendingPaths = new ArrayList<String>();
			listeners = new ListItemStore<ScanListener>();
			context = c.getApplicationContext();
			this.syncMode = syncMode;
		}
		
		/**
		 * No duplicate check is made here, unlike CleanTask.addListener.
		 */
		private void addListener(ScanListener listener) {
			listeners.add(listener);
		}
		
		private void removeListener(ScanListener listener) {
			listeners.remove(listener);
		}
		
		/**
		 * Reached only from getScanner under its lock. While a controller is live it is returned
		 * as is, so repeated startSyncScan calls do not build a second session.
		 */
		private ScanController createSyncScanner() {
			if (scanner == null) {
				if (Log2.isLoggable("SC_SCAN_PERF", Log.DEBUG)) {
					Log2.debug("SC_SCAN_PERF", "start:" + (String)DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis()));
				}
				scanner = new ScanController(new ScanSessionBuilder(context)
												.setCallback(this)
												.setMode(2)
												.setEnabled(true)
												.build());
				scanner.pendingScanners.add(new CacheCleaner());
				// The thumbnail cleaner joins the sync scan only when FeatureGate allows it.
				if (FeatureGate.isEnabled(context)) {
					scanner.pendingScanners.add(new ThumbnailCleaner());
				}
				
				for (Cleaner c : scanner.pendingScanners) {
					pendingPaths.add(c.getName());
					scanner.scanner.addCleaner(c);
				}
				
				// The session is registered with the shared StorageCleaner only after all cleaners
				// have been added.
				CleanManager.getInstance(context).getStorageCleaner().setScanSession(scanner.scanner);
			}
			
			return scanner;
		}
		
		/**
		 * Sync mode hands all the work to createSyncScanner; otherwise this builds the
		 * four-cleaner session. Returning the live controller means callers during a scan share it
		 * instead of starting another.
		 */
		private ScanController getScanner() {
			
			synchronized(this) {	
				if (syncMode) {
					return createSyncScanner();
				}
				
				if (scanner == null) {
					if (Log2.isLoggable("SC_SCAN_PERF", Log.DEBUG)) {
						Log2.debug("SC_SCAN_PERF", "start:" + (String)DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis()));
					}
					scanner = new ScanController(new ScanSessionBuilder(context)
													.setCallback(this)
													.setMode(1)
													.setEnabled(true)
													.build());
					scanner.pendingScanners.add(new CacheCleaner());
					scanner.pendingScanners.add(new ThumbnailCleaner());
					scanner.pendingScanners.add(new TempFileCleaner());
					scanner.pendingScanners.add(new DownloadsCleaner());
					
					// Clears names left from an earlier or stopped scan before refilling, so
					// isPending reflects only this session.
					pendingPaths.clear();
					for (Cleaner c : scanner.pendingScanners) {
						pendingPaths.add(c.getName());
						scanner.scanner.addCleaner(c);
					}
					
					CleanManager.getInstance(context).getStorageCleaner().setScanSession(scanner.scanner);
				}
				
				return scanner;
			}
			
			
		}
		
		/**
		 * Stops the session and then runs onScanFinish itself, so listeners are told and the
		 * controller is dropped at once.
		 */
		private void stopScanner() {
			synchronized(this) {
				if (scanner != null) {
					scanner.scanner.stop();
					onScanFinish();
				}
			}
		}
		
		@Override
		public void onScanStart() {
			synchronized(this) {
				Log2.debug("StoragetCleanManager", "onScanStart..");
				// Expects a live controller: scanner is used here without a null check.
				final ScanSession session = scanner.scanner;
				if (session != null && listeners.size() > 0) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							for (ScanListener l : listeners.getItems()) {
								l.onScanStart(session);
							}
						}						
					});
				}
			}
		}

		@Override
		public void onScanProgress(final CleanProgress progress) {
			synchronized (this) {
				// Progress is stored on the controller even when there are no listeners, so
				// callers can read it through getProgress.
				scanner.setProgress(progress);
				final ScanSession session = scanner.scanner;
				if (session != null && listeners.size() > 0) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							for (ScanListener l : listeners.getItems()) {
								l.onScanProgress(session, progress);
							}
						}						
					});
				}
			}
		}
		
		@Override
		public void onFileFinished(String cleanType) {
			synchronized (this) {
				// Removing the finished cleaner's name is what makes isPending return false for
				// it; only this list change takes the lock.
				pendingPaths.remove(cleanType);
			}
			if (Log2.isLoggable("SC_SCAN_PERF", Log.DEBUG)) {
				Log2.debug("SC_SCAN_PERF", "finish(" + cleanType + "):" + (String)DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis()));
			}
		}
		
		@Override
		public void onScanFinish() {
			synchronized(this) {
				Log2.debug("StoragetCleanManager", "onScanFinish..");
				if (Log2.isLoggable("SC_SCAN_PERF", Log.DEBUG)) {
					Log2.debug("SC_SCAN_PERF", "finish:" + (String)DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis()));
				}
				final ScanSession session = scanner.scanner;
				if (session != null) {
					if (listeners.size() > 0) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								for (ScanListener l : listeners.getItems()) {
									l.onScanFinish(session);
								}
							}						
						});
					}
					scanner.scanner.setCallback(this);
				}
				// Clearing scanner lets the next getScanner or startSyncScan build a new session;
				// this happens even when no listener is registered.
				scanner = null;
			}
		}
		
		/**
		 * Matches the names that getScanner or createSyncScanner took from Cleaner.getName.
		 */
		public boolean isPending(String cleanerName) {
			return pendingPaths.contains(cleanerName);
		}
	}
	
	public void startSyncScan() {
		// Only asks the sync ScanTask for its controller, building one if none is live; the
		// controller is not returned.
		syncScanTask.getScanner();
	}
	
	public void addSyncScanListener(ScanListener listener) {
		syncScanTask.addListener(listener);
	}
	
	public void removeSyncScanListener(ScanListener listener) {
		syncScanTask.removeListener(listener);
	}
	
	public ScanController getScanner() {
		// Returns the live async controller, or builds a new one when none exists.
		return scanTask.getScanner();
	}
	
	public void stopScan() {
		scanTask.stopScanner();
	}
	
	public boolean isPending(String cleanerName) {
		// Checks only the async scan task, not the sync one.
		return scanTask.isPending(cleanerName);
	}
	
	public CleanTask startClean(Map<String, List<CleanItem>> files, CleanListener l) {
		// Each call creates a separate CleanTask; nothing checks for a clean that is already
		// running.
		return cleanTasks.createTask(files, l);
	}
	
	public FileInfoManager getFileInfoManager() {
		// Created on first use under a class-level lock, so concurrent first calls get the same
		// instance.
		synchronized (FileInfoManager.class) {
			if (fileInfoManager == null) {
				fileInfoManager = new FileInfoManager();
			}
			return fileInfoManager;
		}
	}
}
