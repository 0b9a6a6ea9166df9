/*
 * Tracks whether the foreground activity is a home-screen activity and notifies Observable
 * observers whenever that flag flips. start seeds the flag from TopAppMonitor's current state,
 * then registers for top-app changes; stop unregisters and keeps the last value. Each change
 * passes through filters for some system packages, dialogs and the app's own windows. The resolved
 * top activity name is then checked against every activity that answers the HOME intent. One
 * shared instance comes from getInstance.
 */
package com.zenrivio.floatingwindow;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.monitor.MonitorUtils;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.widget.OwnWindowFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicBoolean;

public class HomeScreenDecider extends Observable
  implements TopAppMonitor.TopAppListener
{
  /**
   * Guarded by lock in start and stop; onTopAppChanged reads it without the lock to skip events
   * that arrive after stop.
   */
  private boolean started = false;
  private Object lock = new Object();

  /**
   * Atomic so that setHomeStatus notifies only on a real flip, even when events race.
   */
  private AtomicBoolean homeStatus = new AtomicBoolean(false);

  /**
   * Empty here; any entries are appended to the home activity list, so they would count as home.
   */
  private final String[] ignoredActivities = new String[0];

  private TopAppMonitor monitor = null;
  private Context context;
  private static volatile HomeScreenDecider instance = null;

  private HomeScreenDecider(Context context)
  {
    this.context = context.getApplicationContext();
    this.monitor = TopAppMonitor.getInstance(this.context);
  }

  /**
   * Double-checked locking on the volatile field creates one instance; the first caller's context
   * is the one kept.
   */
  public static HomeScreenDecider getInstance(Context ctx)
  {
    if (instance == null) {
      synchronized (HomeScreenDecider.class) {
        if (instance == null) {
          instance = new HomeScreenDecider(ctx);
        }
      }
    }
    return instance;
  }

  /**
   * Home activities are queried again on each change; a null or empty list leaves the flag
   * unchanged. The top task's class name is preferred over the package-based fallback before
   * MonitorUtils gets the final say.
   */
  private void handleTopApp(TopAppMonitor.TopAppState appState)
  {
    List names = queryHomeActivities();

    if ((names == null) || (names.size() == 0)) {
      return;
    }

    // Fallback name used when the top task does not expose its activity
    String topActivity = appState.topPackage + ".topActivity";

    if ((appState != null) && (appState.topTask != null) && (appState.topTask.topActivity != null)) {
      topActivity = appState.topTask.topActivity.getClassName();

      if (Log2.isLoggable("HomeScreenDecider", Log.DEBUG)) {
        Log2.debug("HomeScreenDecider", "the app info top name is " + topActivity);
      }
    }

    topActivity = MonitorUtils.getTopActivityName(this.context, appState, topActivity);

    if (Log2.isLoggable("HomeScreenDecider", Log.DEBUG)) {
      Log2.debug("HomeScreenDecider", "the top name is " + topActivity);
    }
    setHomeStatus(names.contains(topActivity));
  }

  private void setHomeStatus(boolean isHome)
  {
    // Succeeds only when the stored value is the opposite: stored false and isHome true swaps to
    // true and notifies, while a repeated true fails the swap and stays silent.
    if (this.homeStatus.compareAndSet(!isHome, isHome)) {
      setChanged();
      notifyObservers();
    }
  }

  /**
   * Unlike handleTopApp, it does not look at topTask and starts from the package-based fallback
   * name alone.
   */
  private void initHomeStatus()
  {
    TopAppMonitor.TopAppState appState = TopAppMonitor.getInstance(this.context).getTopAppState();

    if ((appState == null) || (appState.topPackage == null)) {
      return;
    }

    List names = queryHomeActivities();

    if ((names == null) || (names.size() == 0)) {
      return;
    }

    String topActivity = appState.topPackage + ".topActivity";

    topActivity = MonitorUtils.getTopActivityName(this.context, appState, topActivity);

    boolean isHome = names.contains(topActivity);
    setHomeStatus(isHome);

    if (Log2.isLoggable("HomeScreenDecider", Log.DEBUG))
      Log2.debug("HomeScreenDecider", "initHomeStatus isHome = " + isHome);
  }

  private List<String> queryHomeActivities()
  {
    List result = null;
    PackageManager pm = this.context.getPackageManager();

    if (pm != null) {
      List names = new ArrayList();
      Intent intent = new Intent("android.intent.action.MAIN");
      intent.addCategory("android.intent.category.HOME");

      // 65536 is PackageManager.MATCH_DEFAULT_ONLY, limiting results to activities that accept the
      // default category.
      List<ResolveInfo> apps = pm.queryIntentActivities(intent, 65536);

      if (apps != null) {
        for (ResolveInfo info : apps) {
          if ((info != null) && (info.activityInfo != null)) {
            // For an activity alias both the alias and its target are added, so the top activity
            // matches whichever name it reports.
            if (info.activityInfo.targetActivity == null)
              names.add(info.activityInfo.name);
            else {
              names.add(info.activityInfo.name);
              names.add(info.activityInfo.targetActivity);
            }
          }
        }

        for (String value : this.ignoredActivities) {
          names.add(value);
        }
        // Stays null when there is no PackageManager or the query returns null; callers treat that
        // like an empty list.
        result = names;
      }

    }

    return result;
  }

  /**
   * The initial status is computed before registering, so observers see the current state before
   * any change event arrives; starting twice does nothing.
   */
  public void start()
  {
    if (Log2.isLoggable("HomeScreenDecider", Log.DEBUG))
      Log2.debug("HomeScreenDecider", "mStarted = " + this.started);
    synchronized (this.lock) {
      if (!this.started) {
        initHomeStatus();
        this.monitor.registerListener2(this, 101);
        this.started = true;
      }
    }
  }

  public void stop() {
    synchronized (this.lock) {
      if (this.started) {
        this.monitor.unregisterListener(this);

        this.started = false;
      }
    }
  }

  public boolean isHome()
  {
    return this.homeStatus.get();
  }

  @Override
  public boolean onTopAppChanged(TopAppMonitor.TopAppState appState) {
    if (Log2.isLoggable("HomeScreenDecider", Log.DEBUG)) {
      Log2.debug("HomeScreenDecider", "onTopAppChanged app = " + appState.topPackage);

      if (appState.topTask != null)
      {
        Log2.debug("HomeScreenDecider", "onTopAppChanged class = " + appState.topTask.topActivity);
      }
    }

    if ((appState == null) || (appState.topPackage == null) || (!this.started)) {
      return false;
    }

    if (Build.VERSION.SDK_INT >= 25) {
      if (("com.android.systemui".equals(appState.topPackage)) || ("com.android.inputmethod.latin".equals(appState.topPackage)) || ("com.android.packageinstaller".equals(appState.topPackage)) || ("com.google.android.packageinstaller".equals(appState.topPackage)) || ((appState.topTask != null) && (appState.topTask.topActivity != null) && ("android.app.Dialog".equals(appState.topTask.topActivity.getClassName()))))
      {
        return false;
      }
    }

    // Events for the app's own windows are also dropped, which keeps its floating windows from
    // counting as leaving home.
    if ((appState.topTask != null) && (appState.topTask.topActivity != null) && (OwnWindowFilter.getInstance().isOwnWindow(this.context, appState.topPackage, appState.topTask.topActivity.getClassName())))
    {
      return false;
    }

    handleTopApp(appState);
    return false;
  }
}
