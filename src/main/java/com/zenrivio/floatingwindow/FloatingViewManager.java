/*
 * Chooses the current floating view name from a list of monitors kept in priority order, and
 * notifies java.util.Observable observers when that name changes. addMonitor registers a name, a
 * priority and a condition, then re-sorts the list. updateViewName() walks the list and takes the
 * name of the first item whose condition matches, or "" when none does. Observers hear about it
 * only when the new name differs from the stored one. getInstance lazily creates one shared
 * instance as a DetailsWindowManagerImpl, and every public method expects to run on the main
 * thread.
 */
package com.zenrivio.floatingwindow;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.zenrivio.android.collect.UiThread;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.assistant.ui.DetailsWindowManagerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;

public class FloatingViewManager extends Observable
{
  private static final String TAG = "DetailsWindowManager";
  private Context mContext;
  private static FloatingViewManager mInstance = null;
  private String mViewName = "";

  /**
   * Kept sorted by addMonitor, highest priority first; items are added here and never removed.
   */
  public List<MonitorItem> mMonitorItems = new ArrayList();
  public static String VIEW_NAME_DEFAULT = "default";

  public FloatingViewManager(Context context)
  {
    checkUIThread();
    this.mContext = context.getApplicationContext();
  }

  /**
   * Logs a warning with a stack trace when called off the main looper's thread, but never throws,
   * so the caller carries on either way.
   */
  private void checkUIThread() {
    if (Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId())
      Log2.warn("DetailsWindowManager", "widget window manager", new RuntimeException("this function must be called from UI thread!"));
  }

  /**
   * Depends on the list being sorted, so the highest-priority match wins; returns "" when the list
   * is empty or no condition matches.
   */
  private String decideViewName()
  {
    checkUIThread();
    for (MonitorItem item : this.mMonitorItems) {
      if (item.matches()) {
        return item.name;
      }
    }
    return "";
  }

  /**
   * Created lazily without locking; the first caller's context is the one kept, and contexts
   * passed later are ignored.
   */
  public static FloatingViewManager getInstance(Context context)
  {
    if (mInstance == null) {
      mInstance = new DetailsWindowManagerImpl(context);
    }

    return mInstance;
  }

  public void addMonitor(String name, int priority, MonitorCondition condition)
  {
    checkUIThread();
    MonitorItem item = new MonitorItem();
    item.priority = priority;
    item.name = name;
    item.condition = condition;
    this.mMonitorItems.add(item);
    // Re-sorting after every add lets decideViewName stop at the first match; Collections.sort is
    // stable, so equal priorities keep their insertion order.
    Collections.sort(this.mMonitorItems);
  }

  public String getViewName() {
    checkUIThread();
    return this.mViewName;
  }

  public void updateViewName()
  {
    checkUIThread();
    updateViewName(decideViewName());
  }

  public void updateViewName(String viewName)
  {
    checkUIThread();
    // TextUtils.equals treats two nulls as equal, so repeating the same name sends nothing;
    // setChanged must come first or notifyObservers does nothing.
    if (!TextUtils.equals(viewName, this.mViewName)) {
      this.mViewName = viewName;
      setChanged();
      notifyObservers();
    }
  }

  public static abstract interface MonitorCondition
  {
    public abstract boolean matches();
  }

  public static class StatusMonitorCondition
    implements FloatingViewManager.MonitorCondition
  {
    private Context context;
    private String viewName;
    private StatusManager.Status[] statuses;

    public StatusMonitorCondition(Context context, String viewName, StatusManager.Status... statuses)
    {
      this.context = context.getApplicationContext();
      this.viewName = viewName;
      this.statuses = statuses;
    }

    @Override
    public boolean matches()
    {
      boolean match = false;

      // Looks up the status stored under this condition's own view name; a null status or a null
      // status list gives false.
      StatusManager.Status status = StatusManager.getInstance(this.context).getUriStatus(this.viewName);

      if ((this.statuses != null) && (status != null))
        for (StatusManager.Status s : this.statuses) {
          if (s == status) {
            match = true;
            break;
          }
        }
      return match;
    }
  }

  public static class AlwaysTrueCondition
    implements FloatingViewManager.MonitorCondition
  {
    @Override
    public boolean matches()
    {
      return true;
    }
  }

  private class MonitorItem
    implements Comparable, StatusMonitor.StatusListener
  {
    private int priority;
    private String name;
    private FloatingViewManager.MonitorCondition condition;

    private boolean matches()
    {
      // Any exception from the condition is swallowed and counted as no match, so one failing
      // condition cannot break decideViewName.
      try
      {
        if (this.condition != null) {
          return this.condition.matches();
        }
      }
      catch (Exception localException) {
      }
      return false;
    }

    /**
     * Sorts higher priorities first: with this.priority 1 and other.priority 5 the result is 4, so
     * this item goes after the other; a null other returns -1, placing this item before it.
     */
    public int comparePriority(MonitorItem other) {
      return other == null ? -1 : other.priority - this.priority;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public int compareTo(Object other) {
      return comparePriority((MonitorItem)other);
    }

    @Override
    public void onStatusChanged(int status)
    {
      // Posted so the recomputation runs on the main thread, whatever thread reports the status
      // change.
      UiThread.post(new Runnable() {
        @Override
        public void run() {
          FloatingViewManager.this.updateViewName();
        }
      });
    }
  }
}
