/*
 * Measures per-app network traffic by sampling each uid's cumulative byte counters, then stores
 * the growth per day in a database, split into foreground and background. Package, shutdown and
 * top-app callbacks and a two-minute timer queue TrackingEvent objects on one TrackThread. That
 * thread calls processEvent, which adds or drops cache entries, re-samples counters in updateUsage
 * and, when a save is due, writes the deltas in one transaction and notifies listeners. The cache
 * maps each uid to CacheEntry pairs whose previous/current split marks what has already been
 * saved. start must run first: it registers callbacks, starts the thread and posts startTracking,
 * which enables enqueue and the flush timer.
 */
package com.zenrivio.data.sdk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.zenrivio.android.collect.ItemStore;
import com.zenrivio.android.collect.ListItemStore;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TaskTrace;
import com.zenrivio.android.diagnostics.TraceableRunnable;
import com.zenrivio.android.network.NetworkManager;
import com.zenrivio.android.network.NetworkManagerDelegate;
import com.zenrivio.data.db.UsageDatabase;
import com.zenrivio.data.receiver.DataManagerCommonReceiver;
import com.zenrivio.data.track.DataUsage;
import com.zenrivio.data.track.TrackingEvent;
import com.zenrivio.data.track.ValueChange;
import com.zenrivio.monitor.TopAppMonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TrafficMonitor
  implements NetworkManager.NetworkObserver, DataManagerCommonReceiver.IntentCallback, TopAppMonitor.TopAppListener
{
  /**
   * Single shared instance, created lazily by getInstance under the class lock.
   */
  private static TrafficMonitor sInstance = null;
  private UsageDatabase usageDb;
  private Context context = null;
  /**
   * True from a successful startTracking until stopTracking runs. enqueue rejects events while it
   * is false, but package events reach the thread through dispatchEvent without this check.
   */
  private boolean tracking = false;
  /**
   * Guards start, stop and release so that callbacks and the network observer are registered at
   * most once per start.
   */
  private boolean started = false;
  /**
   * Set only when initCache scanned every package without an exception; release resets it so the
   * next start scans again.
   */
  private boolean initialized = false;
  private TrackThread trackThread = null;
  private Handler handler = TaskExecutor.getHandler();
  private Runnable flushTask = null;
  /**
   * Holds the previous and new top-app uid and package name. Each TrackingEvent is built from it,
   * and onTopAppChanged shifts new into old.
   */
  private ValueChange trackingState = new ValueChange();
  /**
   * Maps a uid to one CacheEntry per package sharing that uid. Key -1 is read as the device-wide
   * total entry, which updateUsage and processEvent require to exist.
   */
  private SparseArray<List<CacheEntry>> cache = new SparseArray();
  /**
   * Serializes startTracking and stopTracking, which run from tasks posted through TaskExecutor.
   */
  private Object stateLock = new Object();
  /**
   * This app's uid, whose counted traffic updateUsage reduces by the pending deduction.
   */
  private int ownUid = 0;
  private int currentUid = 0;
  /**
   * Traffic to deduct from this app's own uid; updateUsage swaps it for an empty instance under
   * pendingLock on every update.
   */
  private DataUsage pendingSnapshot = new DataUsage();
  private Object pendingLock = new Object();
  private final ItemStore<DataUsageListener> listeners = new ListItemStore();
  /**
   * Run later through TaskExecutor.post rather than inline, so starting and stopping tracking
   * happen on that executor.
   */
  private Runnable startTask = new TraceableRunnable("DM", "start_tracking") {
    @Override
    public void run() {
      TrafficMonitor.this.startTracking();
    }
  };
  private Runnable stopTask = new TraceableRunnable("DM", "stop_tracking") {
    @Override
    public void run() {
      TrafficMonitor.this.stopTracking();
    }
  };

  /**
   * Keeps the application context rather than the caller's. A database failure surfaces from
   * getInstance as IllegalStateException. initCache is tried here, and again on each startTracking
   * until it succeeds.
   */
  private TrafficMonitor(Context paramContext) {
    this.context = paramContext.getApplicationContext();
    try {
      this.usageDb = new UsageDatabase(paramContext);
    } catch (Exception localException) {
      throw new IllegalStateException(localException);
    }
    initCache();
  }

  // Picks the entry whose package appears earliest in the recent tasks list.
  private int findForegroundIndex(List<CacheEntry> paramList) {
    int j = paramList.size();
    ActivityManager localActivityManager = (ActivityManager)this.context.getSystemService("activity");
    List localList = localActivityManager.getRecentTasks(16, 1);

    // 99 marks "no package matched"; positions here stay below 16 because at most 16 recent tasks
    // are requested. Example: entries [a, b] with recent tasks [x, b, a] make a match at position
    // 2 (k = 2, m = 0); b then matches at position 1, which is earlier, so m becomes 1.
    int k = 99;
    int m = 0;
    for (int i = 0; i < j; i++) {
      DataUsage localDataUsage = paramList.get(i).current;
      int n = localList.size();
      for (int i1 = 0; i1 < n; i1++) {
        ActivityManager.RecentTaskInfo localRecentTaskInfo = (ActivityManager.RecentTaskInfo)localList.get(i1);
        if (localDataUsage.getPackageName().equals(localRecentTaskInfo.baseIntent
          .getComponent().getPackageName()))
        {
          // A match at or after the best position so far leaves the choice unchanged. Either way,
          // the inner loop stops at this package's first match.
          if (k <= i1)
            break;
          m = i;
          k = i1;

          break;
        }
      }

    }

    // When no entry appears among the recent tasks, the first entry is charged.
    return ((k != 99) ? m : 0);
  }

  /**
   * Returns the uid's cumulative received bytes. Only if TrafficStats throws does it sum the tcp
   * and udp receive counters under /proc/uid_stat; exceptions from that fallback reach the caller.
   */
  private long readRxBytes(int paramInt) {
    long l1 = 0L;
    try
    {
      l1 = TrafficStats.getUidRxBytes(paramInt);
    } catch (Exception localException) {
      File localFile = new File("/proc/uid_stat/" + paramInt);

      l1 = readCounter(new File(localFile, "tcp_rcv")) + 
        readCounter(new File(localFile, "udp_rcv"));
    }

    return l1;
  }

  /**
   * Reads the first line of a counter file as a long. A missing file, an empty file or an
   * IOException yields 0, while a line that is not a number throws NumberFormatException.
   */
  private long readCounter(File paramFile) {
    long l = 0L;
    if (paramFile.exists()) {
      FileReader localFileReader = null;
      BufferedReader localBufferedReader = null;
      try {
        localFileReader = new FileReader(paramFile);
        localBufferedReader = new BufferedReader(localFileReader);
        String str = localBufferedReader.readLine();
        if (str != null)
          l = Long.parseLong(str);
      }
      catch (IOException localIOException)
      {
        if (localFileReader != null)
          try {
            localFileReader.close();
          } catch (IOException localIOException1) {
          }
        if (localBufferedReader != null)
          try {
            localBufferedReader.close();
          } catch (IOException localIOException2) {
          }
      } finally {
        // Runs on every path, so the readers are also closed after a successful read; errors from
        // close are swallowed, including on the second close after an IOException.
        if (localFileReader != null)
          try {
            localFileReader.close();
          } catch (IOException localIOException6) {
          }
        if (localBufferedReader != null)
          try {
            localBufferedReader.close();
          } catch (IOException localIOException7) {
          }
      }
    }
    return l;
  }

  /**
   * Transmit counterpart of readRxBytes, with the same fallback to tcp_snd and udp_snd.
   */
  private long readTxBytes(int paramInt)
  {
    long l1 = 0L;
    try {
      l1 = TrafficStats.getUidTxBytes(paramInt);
    } catch (Exception localException) {
      File localFile = new File("/proc/uid_stat/" + paramInt);
      l1 = readCounter(new File(localFile, "tcp_snd")) + 
        readCounter(new File(localFile, "udp_snd"));
    }

    return l1;
  }

  private DataUsage createSnapshot(int paramInt, String paramString) {
    // uid -1 selects device-wide totals instead of one uid's counters; the result carries only the
    // cumulative rx and tx counts for the given package.
    boolean bool = paramInt == -1;
    long l1 = bool ? TrafficStats.getTotalRxBytes() : readRxBytes(paramInt);
    long l2 = bool ? TrafficStats.getTotalTxBytes() : readTxBytes(paramInt);

    DataUsage localDataUsage = new DataUsage(paramInt, paramString);
    localDataUsage.setTotalRx(l1);
    localDataUsage.setTotalTx(l2);

    return localDataUsage;
  }

  /**
   * Returns null for a null context even when an instance exists. Otherwise the first non-null
   * context creates the instance, and later contexts are ignored.
   */
  public static TrafficMonitor getInstance(Context paramContext)
  {
    synchronized (TrafficMonitor.class)
    {
      if (paramContext != null) {
        if (sInstance == null)
          sInstance = new TrafficMonitor(paramContext);
      }
      else {
        return null;
      }
      return sInstance; }
  }

  private void addToCache(String paramString) {
    // Runs on the track thread for a labeled event. The uid's list is created on first use; a uid
    // already present gains another package, and updateUsage then charges only one package of that
    // uid per update.
    int i = AppUtils.getUid(this.context, paramString);
    List localList = (List)this.cache.get(i);
    if (localList == null)
    {
      localList = new ArrayList(1);
      this.cache.put(i, localList);
    }
    DataUsage localDataUsage = new DataUsage(i, paramString);
    CacheEntry localCacheEntry = new CacheEntry(localDataUsage, localDataUsage.copy());
    if (Log2.isLoggable("MonitorEventProcessor", Log.DEBUG)) {
      Log2.debug("MonitorEventProcessor", "is going to add " + localCacheEntry.toString());
    }
    localList.add(localCacheEntry);
  }

  private void onPackageAdded(String paramString) {
    // Goes through dispatchEvent, so the package is queued even while tracking is off;
    // processEvent reads the label and calls addToCache.
    TrackingEvent localTrackingEvent = new TrackingEvent(this.trackingState, false);
    localTrackingEvent.setLabel(paramString);
    localTrackingEvent.setEnabled(isTracking());
    dispatchEvent(localTrackingEvent);
  }

  private void onPackageRemoved(String paramString) {
    // The package name is set as the source. When tracking is on, this makes processEvent save the
    // cache before removeFromCache drops the entry, so the package's last traffic is written
    // first.
    TrackingEvent localTrackingEvent = new TrackingEvent(this.trackingState, true);
    localTrackingEvent.setSource(paramString);
    localTrackingEvent.setEnabled(isTracking());
    dispatchEvent(localTrackingEvent);
  }

  /**
   * Unlike enqueue, checks only that the thread exists, not that tracking is on. With no thread it
   * returns false and the event is dropped.
   */
  private boolean dispatchEvent(TrackingEvent paramTrackingEvent) {
    if (this.trackThread != null) {
      this.trackThread.enqueue(paramTrackingEvent);
      return true;
    }
    return false;
  }

  private boolean initCache() {
    if (!this.initialized) {
      this.ownUid = this.context.getApplicationInfo().uid;

      // Seeds trackingState with the current top app so the first event already names it.
      String str1 = TopAppMonitor.getInstance(this.context).getTopAppState().topPackage;
      if (!(TextUtils.isEmpty(str1))) {
        this.currentUid = AppUtils.getUid(this.context, str1);
        this.trackingState.newCode = this.currentUid;
        this.trackingState.newText = str1;
      }
      boolean bool = false;
      try {
        long l1 = System.currentTimeMillis();
        long l2 = SystemClock.elapsedRealtime();
        // Only packages that the AppUtils INTERNET check accepts are cached, and packages sharing
        // a uid end up in one list. As elsewhere, WifiTx holds elapsedRealtime and WifiRx holds
        // wall-clock time: these fields are timestamps, not byte counts.
        List localList = this.context.getPackageManager().getInstalledPackages(12288);
        Iterator localIterator = localList.iterator();
        while (localIterator.hasNext()) {
          PackageInfo localPackageInfo = (PackageInfo)localIterator.next();
          if (AppUtils.hasPermission(this.context, "android.permission.INTERNET", localPackageInfo.packageName))
          {
            int j = localPackageInfo.applicationInfo.uid;

            DataUsage localDataUsage = new DataUsage(j, localPackageInfo.packageName);
            localDataUsage.setWifiTx(l2);
            localDataUsage.setWifiRx(l1);

            CacheEntry localCacheEntry = new CacheEntry(localDataUsage, localDataUsage.copy());
            List<CacheEntry> localList2 = (List)this.cache.get(j);
            if (localList2 == null) {
              localList2 = new ArrayList(1);
              this.cache.put(j, localList2);
            }
            localList2.add(localCacheEntry);
          }
        }

        // The total entry is added after all packages, under its own uid, which processEvent and
        // updateUsage later read as key -1.
        DataUsage localDataUsage1 = DataUsage.createTotal();
        localDataUsage1.setWifiTx(l2);
        localDataUsage1.setWifiRx(l1);
        List list1 = new ArrayList(1);
        list1.add(new CacheEntry(localDataUsage1, localDataUsage1.copy()));
        this.cache.put(localDataUsage1.getUid(), list1);
        bool = true;
      }
      catch (Exception localException) {
        this.cache.clear();
      }
      if (Log2.isLoggable("MonitorEventProcessor", 3)) {
        Log2.debug("MonitorEventProcessor", Thread.currentThread().getName() + " MonitorEventProcessor initialized");
      }

      // Stays false if the package scan threw. The partial cache is then cleared and the scan is
      // tried again when tracking starts.
      this.initialized = bool;
    }
    return this.initialized;
  }

  private void registerListeners() {
    TopAppMonitor.getInstance(this.context).registerListener2(this, 0);
    DataManagerCommonReceiver.register(this);
  }

  private void unregisterListeners()
  {
    TopAppMonitor.getInstance(this.context).unregisterListener(this);
    DataManagerCommonReceiver.unregister(this);
  }

  /**
   * Aligns previous and current of every entry to the same timestamps and the same current counter
   * values, and zeroes the accumulated fields. Counting thus restarts when tracking begins, and
   * nothing from before it is saved.
   */
  private void refreshCacheOnStart()
  {
    if (Log2.isLoggable("MonitorEventProcessor", Log.DEBUG)) {
      Log2.debug("MonitorEventProcessor", Thread.currentThread().getName() + " updateCacheForStart begin...");
    }
    for (int i = 0; i < this.cache.size(); i++) {
      int j = this.cache.keyAt(i);
      List localList = (List)this.cache.get(j);
      Iterator localIterator = localList.iterator();
      while (localIterator.hasNext()) {
        CacheEntry localCacheEntry = (CacheEntry)localIterator.next();

        long l1 = System.currentTimeMillis();
        long l2 = SystemClock.elapsedRealtime();
        localCacheEntry.current.setWifiRx(l1);
        localCacheEntry.current.setWifiTx(l2);
        localCacheEntry.previous.setWifiRx(l1);
        localCacheEntry.previous.setWifiTx(l2);

        // The total entry under key -1 reads device-wide counters; every other key reads its own
        // uid's counters.
        boolean bool = j == -1;
        long l3 = bool ? TrafficStats.getTotalRxBytes() : readRxBytes(j);
        long l4 = bool ? TrafficStats.getTotalTxBytes() : readTxBytes(j);
        localCacheEntry.current.setTotalRx(l3);
        localCacheEntry.current.setTotalTx(l4);
        localCacheEntry.previous.setTotalRx(l3);
        localCacheEntry.previous.setTotalTx(l4);

        localCacheEntry.current.setMobiRx(0L);
        localCacheEntry.current.setMobiTx(0L);
        localCacheEntry.current.setMobiFg(0L);
        localCacheEntry.current.setMobiBx(0L);

        localCacheEntry.previous.setMobiRx(0L);
        localCacheEntry.previous.setMobiTx(0L);
        localCacheEntry.previous.setMobiFg(0L);
        localCacheEntry.previous.setMobiBx(0L);
        // Only entries under the first key of the cache are logged.
        if ((i == 0) && (Log2.isLoggable("MonitorEventProcessor", Log.DEBUG)))
        {
          Log2.debug("MonitorEventProcessor", localCacheEntry.toString());
        }
      }
    }

    if (Log2.isLoggable("MonitorEventProcessor", Log.DEBUG))
      Log2.debug("MonitorEventProcessor", Thread.currentThread().getName() + " updateCacheForStart end...");
  }

  // Flush after five minutes or after 2 MB of new traffic.
  private boolean shouldFlush(DataUsage paramDataUsage1, DataUsage paramDataUsage2)
  {
    // The first argument is the current total and the second is the state at the last save.
    // Because WifiTx holds elapsedRealtime, a previous 1000000 and a current 1300000 differ by
    // exactly 300000 ms, which already triggers a flush. 2097152 is 2 × 1024 × 1024 bytes of
    // combined rx and tx growth.
    return ((paramDataUsage1.getWifiTx() - paramDataUsage2.getWifiTx() - 300000L >= 0L) || (paramDataUsage1.getMobiRx() + paramDataUsage1.getMobiTx() - (paramDataUsage2
      .getMobiRx() + paramDataUsage2
      .getMobiTx()) >= 2097152L));
  }

  /**
   * Writes each entry's delta under the given day key inside the caller's transaction. An entry
   * that was saved is rolled forward once more here, leaving previous and current with equal
   * values.
   */
  private void flushCache(SQLiteDatabase paramSQLiteDatabase, String paramString) {
    int i = this.cache.size();
    for (int j = 0; j < i; j++) {
      List localList = (List)this.cache.valueAt(j);
      Iterator localIterator = localList.iterator();
      while (localIterator.hasNext()) {
        CacheEntry localCacheEntry = (CacheEntry)localIterator.next();
        if (saveEntry(paramSQLiteDatabase, localCacheEntry, paramString)) {
          localCacheEntry.previous = localCacheEntry.current;
          localCacheEntry.current = localCacheEntry.current.copy();
        }
      }
    }
    if (Log2.isLoggable("MonitorEventProcessor", Log.DEBUG))
      Log2.debug("MonitorEventProcessor", "total Rx " + TrafficStats.getTotalRxBytes() + " total Tx " + TrafficStats.getTotalTxBytes());
  }

  /**
   * Writes only when the combined rx and tx grew since previous, sending the tx, rx, foreground
   * and background deltas. previous then moves to current whether or not writeEntry reported
   * success. Example: previous rx/tx 100/50 and current 400/90 give a combined growth of 340 and
   * write tx 40 and rx 300.
   */
  private boolean saveEntry(SQLiteDatabase paramSQLiteDatabase, CacheEntry paramCacheEntry, String paramString)
  {
    boolean bool = false;
    DataUsage localDataUsage1 = paramCacheEntry.previous;
    DataUsage localDataUsage2 = paramCacheEntry.current;
    long l1 = localDataUsage2.getMobiRx() + localDataUsage2.getMobiTx() - (localDataUsage1.getMobiRx() + localDataUsage1
      .getMobiTx());
    if (l1 > 0L) {
      bool = true;
      long l2 = localDataUsage2.getMobiTx() - localDataUsage1.getMobiTx();
      long l3 = localDataUsage2.getMobiRx() - localDataUsage1.getMobiRx();
      long l4 = localDataUsage2.getMobiFg() - localDataUsage1.getMobiFg();
      long l5 = localDataUsage2.getMobiBx() - localDataUsage1.getMobiBx();
      bool = this.usageDb.writeEntry(paramSQLiteDatabase, paramString, localDataUsage2.getPackageName(), l2, l3, l4, l5);
      paramCacheEntry.previous = paramCacheEntry.current;
      paramCacheEntry.current = paramCacheEntry.current.copy();
    }

    return bool;
  }

  /**
   * Searches every uid list for the first entry with this package name; i either stops at the list
   * holding it or ends as -1. Removing a uid's last package also removes the uid's key.
   */
  private void removeFromCache(String paramString) {
    CacheEntry localCacheEntry = null;
    int i = 0; 
    boolean bool = false;
    while ((i < this.cache.size()) && (!bool)) {
      List localList = (List)this.cache.valueAt(i);
      Iterator localIterator = localList.iterator();
      while (localIterator.hasNext()) {
        CacheEntry localEntry = (CacheEntry)localIterator.next();
        if (localEntry.current.getPackageName().equals(paramString)) {
          localCacheEntry = localEntry;
          bool = true;

          break;
        }
      }
      if (!bool)
        i++;
    }
    if (!bool)
      i = -1;
    if ((i != -1) && (localCacheEntry != null)) {
      int j = this.cache.keyAt(i);
      List localList2 = (List)this.cache.valueAt(i);
      if (localList2 != null) {
        if (Log2.isLoggable("MonitorEventProcessor", Log.DEBUG)) {
          Log2.debug("MonitorEventProcessor", "removeFromCache() is going to remove " + localCacheEntry.toString());
        }
        localList2.remove(localCacheEntry);
        if (localList2.isEmpty()) {
          this.cache.remove(j);
        }
      }
    }
    else if (Log2.isLoggable("MonitorEventProcessor", Log.DEBUG)) {
      Log2.debug("MonitorEventProcessor", String.format("removeFromCache() not found pkgName %s", new Object[] { paramString }));
    }
  }

  private void updateUsage(TrackingEvent paramTrackingEvent) {
    // Requires the total entry under key -1, which exists once initCache has succeeded; without it
    // this line throws. Every update re-samples the counters and adds the growth since the last
    // sample to the accumulated fields.
    DataUsage localDataUsage2 = ((CacheEntry)((List)this.cache.get(-1)).get(0)).current;

    int i = this.cache.size();
    DataUsage localDataUsage1;
    synchronized (this.pendingLock) {
      // The pending deduction is read and reset in one locked step, so each deduction is applied
      // by at most one update.
      localDataUsage1 = this.pendingSnapshot.copy();
      this.pendingSnapshot = new DataUsage();
    }
    // Walks the keys from last to first, including the total entry under key -1, whose snapshot
    // uses device totals and which skips the foreground/background split below.
    i--;
    for (; i >= 0; i--) {
    	int n;
    	DataUsage localDataUsage3, localDataUsage4;
    	
      List<CacheEntry> localList = (List)this.cache.valueAt(i);
      int j = localList.size();

      // With several packages sharing a uid, only the most recently used one is charged.
      boolean k = j > 1;
      // findForegroundIndex is consulted only when a uid has more than one package.
      int m = k ? findForegroundIndex(localList) : 0;
      for ( n = 0; n < j; n++)
        if ((!k) || (n == m)) {
          localDataUsage3 = localList.get(n).current;
          int i1 = localDataUsage3.getUid();
          localDataUsage4 = createSnapshot(localDataUsage3.getUid(), localDataUsage3
            .getPackageName());

          // The event's times become the entry's timestamps, keeping the WifiTx/WifiRx convention
          // that shouldFlush relies on.
          localDataUsage3.setWifiTx(paramTrackingEvent.getElapsedRealtime());
          localDataUsage3.setWifiRx(paramTrackingEvent.getTimestamp());

          // Growth since the last sample. Example: totalRx rising from 1000 to 1500 and totalTx
          // from 200 to 260 give l1 = 500, l2 = 60 and l3 = 560, and the stored totals become 1500
          // and 260.
          long l1 = localDataUsage4.getTotalRx() - localDataUsage3.getTotalRx();
          long l2 = localDataUsage4.getTotalTx() - localDataUsage3.getTotalTx();
          long l3 = l1 + l2;

          localDataUsage3.setTotalRx(localDataUsage4.getTotalRx());
          localDataUsage3.setTotalTx(localDataUsage4.getTotalTx());
          localDataUsage3.setMobiRx(localDataUsage3.getMobiRx() + l1);
          localDataUsage3.setMobiTx(localDataUsage3.getMobiTx() + l2);
          // For this app's own uid, the pending rx and tx are deducted only when this update's
          // growth covers their sum; each positive part is subtracted separately.
          if ((i1 == this.ownUid) && (l3 >= localDataUsage1.getMobiRx() + localDataUsage1.getMobiTx())) {
            if (localDataUsage1.getMobiRx() > 0L) {
              localDataUsage3.setMobiRx(localDataUsage3.getMobiRx() - localDataUsage1.getMobiRx());
            }
            if (localDataUsage1.getMobiTx() > 0L) {
            	localDataUsage3.setMobiTx(localDataUsage3.getMobiTx() - localDataUsage1.getMobiTx());
            }
          }
          if ((Log2.isLoggable("MonitorEventProcessor", Log.DEBUG)) &&
            (localDataUsage3.getMobiRx() + localDataUsage3.getMobiTx() > 1024L))
          {
        	  Log2.debug("MonitorEventProcessor", localDataUsage3.getPackageName() + ": Rx = " + localDataUsage3.getMobiRx() + ", Tx = " + localDataUsage3.getMobiTx() + ", RX + TX = " + (localDataUsage3.getMobiRx() + localDataUsage3.getMobiTx()));
          }

          if (i1 != -1)
          {
            // Growth counts as foreground when the uid equals the event's top-app code and as
            // background otherwise; the same amount goes to the total entry. Continuing the
            // example, 560 is added to MobiFg of both when the uid is on top.
            if (i1 == paramTrackingEvent.getTopAppCode()) {
            	localDataUsage3.setMobiFg(localDataUsage3.getMobiFg() + l3);
            	localDataUsage2.setMobiFg(localDataUsage2.getMobiFg() + l3);
            }
            else {
            	localDataUsage3.setMobiBx(localDataUsage3.getMobiBx() + l3);
            	localDataUsage2.setMobiBx(localDataUsage2.getMobiBx() + l3);
            }

            // Pending foreground and background amounts are deducted from this entry and from the
            // total, under the same coverage rule used for rx and tx.
            if ((i1 == this.ownUid) && (l3 >= localDataUsage1.getMobiFg() + localDataUsage1.getMobiBx())) {
              if (localDataUsage1.getMobiFg() > 0L) {
            	  localDataUsage3.setMobiFg(localDataUsage3.getMobiFg() - localDataUsage1.getMobiFg());
            	  localDataUsage2.setMobiFg(localDataUsage2.getMobiFg() - localDataUsage1.getMobiFg());
              }
              if (localDataUsage1.getMobiBx() > 0L) {
            	  localDataUsage3.setMobiBx(localDataUsage3.getMobiBx() - localDataUsage1.getMobiBx());
            	  localDataUsage2.setMobiBx(localDataUsage2.getMobiBx() - localDataUsage1.getMobiBx());
              }
            }

            if ((Log2.isLoggable("MonitorEventProcessor", Log.DEBUG)) &&
              (localDataUsage3.getMobiFg() + localDataUsage3.getMobiBx() > 1024L))
            {
            	Log2.debug("MonitorEventProcessor", localDataUsage3.getPackageName() + ": Fg = " + localDataUsage3.getMobiFg() + ", Bg = " + localDataUsage3.getMobiBx() + ", Fg + Bg = " + (localDataUsage3
            			.getMobiFg() + localDataUsage3.getMobiBx()));
            }
          }
        }
    }
  }

  private void flushNow()
  {
    flush(true);
  }

  private void schedulePeriodicFlush() {
    // Creates at most one timer chain. The task flushes through the singleton every 120000 ms (two
    // minutes) and re-posts itself only while it is still the current flushTask.
    if (this.flushTask == null) {
      this.flushTask = new Runnable() {
        @Override
        public void run() {
          TrafficMonitor.getInstance(TrafficMonitor.this.context).flush(false);
          if (TrafficMonitor.this.flushTask == this) {
            TrafficMonitor.this.handler.postDelayed(TrafficMonitor.this.flushTask, 120000L);
          }
        }
      };
      this.handler.postDelayed(this.flushTask, 120000L);
    }
  }

  private void cancelPeriodicFlush() {
    // Both steps matter: removeCallbacks drops a queued run, and clearing the field stops a run
    // already executing from re-posting itself.
    if (this.flushTask != null) {
      this.handler.removeCallbacks(this.flushTask);
      this.flushTask = null;
    }
  }

  private void clearCache() {
    // Drops the in-memory cache and clears the stored usage through UsageDatabase.
    this.cache.clear();
    this.usageDb.clear();
  }

  private void startTracking() {
    // Runs from startTask under stateLock. It needs tracking off, AppUtils permission and a
    // successful initCache, so a failed package scan is retried on every start attempt.
    synchronized (this.stateLock)
    {
      if ((!this.tracking) && (AppUtils.isTrackingAllowed(this.context)) && (initCache())) {
        refreshCacheOnStart();

        schedulePeriodicFlush();
        this.tracking = true;
      }
    }
  }

  private void stopTracking() {
    synchronized (this.stateLock) {
      if (this.tracking) {
        // flushNow runs while tracking is still true, because enqueue rejects events once the flag
        // is cleared; the final save is therefore queued before the timer is cancelled.
        flushNow();
        cancelPeriodicFlush();

        this.tracking = false;
      }
    }
  }

  private void startTrackThread() {
    if (this.trackThread == null) {
      this.trackThread = new TrackThread();
      this.trackThread.start();
    }
  }

  /**
   * Interrupting ends the thread's wait. A later startTrackThread creates a new thread with an
   * empty queue, so events left in the old queue are not carried over.
   */
  private void stopTrackThread() {
    if (this.trackThread != null) {
      this.trackThread.interrupt();
      this.trackThread = null;
    }
  }

  private void postStartTracking()
  {
    TaskExecutor.post(this.startTask);
  }

  private void postStopTracking() {
    TaskExecutor.post(this.stopTask);
  }

  public synchronized void start() {
    // Does nothing when already started. The network observer is registered last, through a new
    // NetworkManagerDelegate.
    if (!this.started) {
      this.started = true;

      registerListeners();
      startTrackThread();
      postStartTracking();

      NetworkManagerDelegate localNetworkManagerDelegate = new NetworkManagerDelegate(this.context);
      localNetworkManagerDelegate.registerObserver(NetworkManager.Constraint.Any, this);
    }
  }

  @Override
  public void onIntent(Context paramContext, Intent paramIntent)
  {
    // For package events, the package name is the scheme-specific part of the intent's data URI.
    // Missing data passes null, so the added event carries no label and the removed event no
    // source.
    String str = paramIntent.getAction();
    if (str.equals("android.intent.action.PACKAGE_ADDED")) {
      Uri localUri = paramIntent.getData();
      onPackageAdded((localUri != null) ? localUri.getSchemeSpecificPart() : null);
    } else if (str.equals("android.intent.action.PACKAGE_REMOVED")) {
      Uri localUri1 = paramIntent.getData();
      onPackageRemoved((localUri1 != null) ? localUri1.getSchemeSpecificPart() : null);
    } else if (str.equals("android.intent.action.BOOT_COMPLETED")) {
      // After boot, tracking starts only if AppUtils allows it; shutdown queues a flush with true.
      if (AppUtils.isTrackingAllowed(this.context)) {
        postStartTracking();
      }
    }
    else if (str.equals("android.intent.action.ACTION_SHUTDOWN")) {
      flush(true);
    }
  }

  public void addListener(DataUsageListener paramDataUsageListener) {
    if (paramDataUsageListener != null)
      this.listeners.add(paramDataUsageListener);
  }

  public void removeListener(DataUsageListener paramDataUsageListener) {
    if (paramDataUsageListener != null)
      this.listeners.remove(paramDataUsageListener);
  }

  public boolean enqueue(TrackingEvent paramTrackingEvent) {
    // Accepts an event only while tracking and with a running thread; false means the event was
    // not queued.
    if ((this.tracking) && (this.trackThread != null)) {
      return dispatchEvent(paramTrackingEvent);
    }
    return false;
  }

  public boolean flush(boolean paramBoolean) {
    // Builds the event from the shared trackingState as it is at call time; shutdown, stopTracking
    // and package removal are the paths that pass true.
    return enqueue(new TrackingEvent(this.trackingState, paramBoolean));
  }

  public synchronized void stop() {
    // Order matters: listeners are removed first so that no new callbacks arrive, stopTracking
    // queues the final flush while the thread still exists, and only then is the thread
    // interrupted.
    if (this.started) {
      this.started = false;

      unregisterListeners();
      stopTracking();
      stopTrackThread();
      postStopTracking();

      NetworkManagerDelegate localNetworkManagerDelegate = new NetworkManagerDelegate(this.context);
      localNetworkManagerDelegate.unregisterObserver(this);
    }
  }

  public void processEvent(TrackingEvent paramTrackingEvent) {
    if (Log2.isLoggable("MonitorEventProcessor", Log.DEBUG)) {
      Log2.debug("MonitorEventProcessor", "process : " + paramTrackingEvent);
    }
    // Runs on TrackThread. A save happens only for enabled events, and only when forced, when a
    // package is being removed or when shouldFlush agrees. The source package is removed last, so
    // its final delta is written first.
    if (paramTrackingEvent.getLabel() != null) {
      addToCache(paramTrackingEvent.getLabel());
    }
    if (paramTrackingEvent.isEnabled()) {
      long l1 = System.currentTimeMillis();
      if (Log2.isLoggable("MonitorEventProcessor", Log.DEBUG)) {
        Log2.debug("MonitorEventProcessor", "begin trackDataUsage");
      }
      updateUsage(paramTrackingEvent);
      if (Log2.isLoggable("MonitorEventProcessor", Log.DEBUG)) {
        Log2.debug("MonitorEventProcessor", "end trackDataUsage, time spend " + (System.currentTimeMillis() - l1) + " ms");
      }
      // Captured before flushCache replaces the total's previous and current objects. These
      // references keep the pre-save values, so the notified delta is the total growth being
      // saved.
      CacheEntry localCacheEntry = this.cache.get(-1).get(0);
      DataUsage localDataUsage1 = localCacheEntry.current;
      DataUsage localDataUsage2 = localCacheEntry.previous;

      // The day key comes from the event's timestamp, so traffic is stored under the day on which
      // the event was created.
      String str = DateFormatter.format("yyyy-MM-dd", new Date(paramTrackingEvent.getTimestamp())).toString();
      if ((paramTrackingEvent.isForceSave()) || (paramTrackingEvent.getSource() != null) || (shouldFlush(localDataUsage1, localDataUsage2)))
      {
        SQLiteDatabase localSQLiteDatabase = this.usageDb.open();
        localSQLiteDatabase.beginTransaction();
        // endTransaction in the finally block commits only if setTransactionSuccessful was
        // reached; on an exception the writes are rolled back and listeners are not notified.
        try {
          flushCache(localSQLiteDatabase, str);
          localSQLiteDatabase.setTransactionSuccessful();

          long l2 = localDataUsage1.getMobiRx() + localDataUsage1.getMobiTx();
          long l3 = localDataUsage2.getMobiRx() + localDataUsage2.getMobiTx();
          notifyListeners(str, l2 - l3);
        }
        catch (Exception localException1) {
          Log2.error("MonitorEventProcessor", "process event error: " + localException1, localException1);
        } finally {
          if (localSQLiteDatabase != null) {
            localSQLiteDatabase.endTransaction();
            localSQLiteDatabase.close();
          }
        }
      }
    }
    if (paramTrackingEvent.getSource() != null)
      removeFromCache(paramTrackingEvent.getSource());
  }

  public boolean isTracking()
  {
    return this.tracking;
  }

  public void release() {
    // Unlike stop, it clears the cache and the stored usage and resets initialized, so the next
    // start scans packages again. Only the started flag and the network observer are handled under
    // the instance lock.
    unregisterListeners();
    stopTrackThread();
    postStopTracking();
    clearCache();
    this.initialized = false;
    synchronized (this) {
      if (this.started) {
        this.started = false;
        NetworkManagerDelegate localNetworkManagerDelegate = new NetworkManagerDelegate(this.context);
        localNetworkManagerDelegate.unregisterObserver(this);
      }
    }
  }

  @Override
  public void onNetworkAvailable() {
    // Both network callbacks re-check AppUtils.isTrackingAllowed and then post either the start or
    // the stop task.
    if (AppUtils.isTrackingAllowed(this.context))
      postStartTracking();
    else
      postStopTracking();
  }

  @Override
  public void onNetworkLost()
  {
    if (AppUtils.isTrackingAllowed(this.context))
      postStartTracking();
    else
      postStopTracking();
  }

  private void notifyListeners(final String date, final long delta)
  {
    // Delivery is posted to TaskExecutor instead of running inside processEvent. Each listener
    // receives the day key and the growth in combined rx and tx that was just saved.
    TaskExecutor.post(new TraceableRunnable("DM", "notify") {
      @Override
      public void run() {
        java.util.Collection<DataUsageListener> localList = TrafficMonitor.this.listeners.getItems();
        for (DataUsageListener localDataUsageListener : localList)
          localDataUsageListener.onDataUsageChanged(date, delta);
      }
    });
  }

  @Override
  public boolean onTopAppChanged(TopAppMonitor.TopAppState paramTopAppState)
  {
    // Ignores empty package names and packages that AppUtils does not resolve to a positive uid.
    // The new-to-old shift happens under the instance lock, and an update is queued only when the
    // old or the new uid has cache entries.
    if ((paramTopAppState != null) && (
      (!(TextUtils.isEmpty(paramTopAppState.topPackage)))))
    {
      int i = AppUtils.getUid(this.context, paramTopAppState.topPackage);
      if (i > 0) {
        this.currentUid = i;
        synchronized (this) {
          this.trackingState.oldCode = this.trackingState.newCode;
          this.trackingState.oldText = this.trackingState.newText;
          this.trackingState.newCode = i;
          this.trackingState.newText = paramTopAppState.topPackage;
        }
        if ((this.cache.get(this.trackingState.oldCode) != null) || (this.cache.get(this.trackingState.newCode) != null)) {
          flush(false);
        }
      }
    }
    return false;
  }

  /**
   * previous is the state at the last save and current is the running state; the saved delta is
   * their difference. The constructor takes previous first.
   */
  private static class CacheEntry
  {
    DataUsage previous;
    DataUsage current;

    public CacheEntry(DataUsage paramDataUsage1, DataUsage paramDataUsage2)
    {
      this.previous = paramDataUsage1;
      this.current = paramDataUsage2;
    }

    @Override
    public String toString() {
      return "[" + this.previous.toString() + "," + this.current.toString() + "]\n";
    }
  }

  /**
   * Single consumer of a first-in, first-out queue of events. processEvent runs with queueLock
   * released, so enqueue never waits for processing to finish.
   */
  private class TrackThread extends Thread {
    private List<TrackingEvent> pendingEvents = new LinkedList();
    private Object queueLock = new Object();

    public TrackThread() {
      super("TrackThread");
    }

    public void enqueue(TrackingEvent paramTrackingEvent)
    {
      if (paramTrackingEvent != null)
        synchronized (this.queueLock) {
          this.pendingEvents.add(paramTrackingEvent);
          this.queueLock.notifyAll();
        }
    }

    @Override
    public void run()
    {
      TaskTrace localTaskTrace = new TaskTrace("DM", "tracking");
      try {
        // Runs until interrupted while waiting for the next event.
        while (true) {
          TrackingEvent localTrackingEvent = null;
          synchronized (this.queueLock) {
            // Takes one event per pass; with an empty queue it waits, then loops to check again
            // after a notify.
            if (this.pendingEvents.size() > 0)
              localTrackingEvent = this.pendingEvents.remove(0);
            else
              this.queueLock.wait();
          }
          if (localTrackingEvent != null) {
            localTaskTrace.begin();
            try {
              TrafficMonitor.this.processEvent(localTrackingEvent);
            } catch (RuntimeException localRuntimeException) {
              if (Log2.isLoggable("MonitorEventProcessor", 5)) {
                Log2.warn("MonitorEventProcessor", "Track thread exception: " + localRuntimeException);
              }
            }

            localTaskTrace.end();
          }
        }
      } catch (Exception localException) {
        if (Log2.isLoggable("MonitorEventProcessor", Log.WARN)) {
          Log2.warn("MonitorEventProcessor", "Track thread exception: " + localException); } 
      }
    }
  }
}
