/*
 * Tracks the app's activities per task, picks one task as the main task, and measures foreground
 * sessions. pushActivity2 and popActivity keep a newest-first list per task id. The first new task
 * whose affinity matches the app's becomes the main task and stays main until its list empties.
 * startActivity2 routes launches into that task or, when there is none, into a new task,
 * optionally through ActivityLauncherActivity. Calls to markActivityVisible and
 * markActivityInvisible must be paired, because their running count decides when a session starts.
 */
package com.zenrivio.activitystack;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.framework.BaseFrameworkItem;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

/**
 * Implementation of the ActivityStack interface
 *
 */
public class ActivityStackImpl extends BaseFrameworkItem implements ActivityStack {
    /**
     * Keyed by task id. Each list holds that task's pushed activities with the newest first, and
     * an emptied list is deleted rather than kept.
     */
    private final SparseArray<LinkedList<Activity>> activitiesByTask = new SparseArray<LinkedList<Activity>>();
    /**
     * -1 means no main task; SparseArray.get(-1) then returns null, so counts come out as 0.
     */
    private int mainTaskId = -1;
    /**
     * A gap no longer than this between the last activity turning invisible and the next turning
     * visible keeps the same session.
     */
    private static long sessionTimeoutMs = 1 * 1000; // 1 seconds
    private final String taskAffinity;

    private int visibleCount = 0;
    private long sessionStartTime = 0;
    private long lastVisibleEnd = 0;
    private long previousVisibleEnd = 0;

    public ActivityStackImpl(Context context) {
        super(context);
        ApplicationInfo appInfo = context.getApplicationInfo();
        taskAffinity = appInfo.taskAffinity;
    }

    @Override
    public String getName2() {
        return "mfe.activity_stack";
    }

    /**
     * For a task root, this matches when the manifest launch mode is not singleInstance and the
     * affinity equals the app's. Otherwise it searches at most 10 running tasks for taskId and
     * compares the affinity of that task's base activity; a task not among them gives false.
     */
    private final boolean matchesTaskAffinity(int taskId, Activity activity) throws PackageManager.NameNotFoundException {
        if (activity.isTaskRoot()) {
            ComponentName name = activity.getComponentName();
            PackageManager pm = activity.getPackageManager();
            ActivityInfo info = pm.getActivityInfo(name, 0);
            return (ActivityInfo.LAUNCH_SINGLE_INSTANCE != info.launchMode)
                    && info.taskAffinity.equals(taskAffinity);
        }

        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(10);

        for (ActivityManager.RunningTaskInfo info : taskInfoList) {
            if (taskId == info.id) {
                PackageManager pm = activity.getPackageManager();
                ActivityInfo actInfo = pm.getActivityInfo(info.baseActivity, 0);
                return actInfo.taskAffinity.equals(this.taskAffinity);
            }
        }
        return false;
    }

    @SuppressLint("NewApi")
    private final void bringTaskToFront(int taskId) {
        try {
            // Moving a task by id is public API from level 11; older releases reach the hidden
            // activity manager by reflection. Any failure is only logged, and the task stays where
            // it is.
            if(11 <= android.os.Build.VERSION.SDK_INT) {
                ActivityManager am = (ActivityManager) getContext().getSystemService(
                        Context.ACTIVITY_SERVICE);
                am.moveTaskToFront(taskId, 0);
            } else {
                Class<?> amnClass = Class.forName("android.app.ActivityManagerNative");
                Object iamObj = amnClass.getMethod("getDefault").invoke(null);
                Class<?> iamClass = Class.forName("android.app.IActivityManager");
                iamObj = iamClass.cast(iamObj);
                Method m = iamObj.getClass().getMethod("moveTaskToFront", int.class);
                m.invoke(iamObj, taskId);
            }
        } catch (Exception e) {
            if(Log2.isLoggable("ActivityStackImpl", Log.DEBUG)) {
                Log2.debug("ActivityStackImpl", "moveTaskToFront(" + taskId + ")", e);
            }
        }
    }

    @Override
    public void moveMainTaskToFront() {
        if (mainTaskId >= 0) {
            bringTaskToFront(mainTaskId);
        }
    }

    @Override
    public int numberOfActivitiesInMainTask() {
        return countActivitiesInTask(mainTaskId);
    }

    /**
     * Returns the number of activities of a task
     *
     * @param taskId ID of the target task
     */
    public int countActivitiesInTask(int taskId) {
        LinkedList<Activity> list = activitiesByTask.get(taskId);

        return (list != null ? list.size() : 0);
    }

    @Override
    public void pushActivity2(Activity activity) {
        int taskId = activity.getTaskId();
        LinkedList<Activity> list = activitiesByTask.get(taskId);
        // Affinity is tested only when a task's list is first created. A task already tracked when
        // the main task is cleared therefore does not become main until its own list empties and
        // is created again.
        if (list == null) {
            list = new LinkedList<Activity>();
            activitiesByTask.put(taskId, list);
            if (mainTaskId < 0) {
                try {
                    if (this.matchesTaskAffinity(taskId, activity)) {
                        mainTaskId = taskId;
                    }
                } catch (Exception e) {
                    if (Log2.isLoggable("ActivityStackImpl", Log.WARN)) {
                        Log2.warn("ActivityStackImpl", "pushActivity(" + activity.toString() + ")", e);
                    }
                }
            }
        }
        list.addFirst(activity);
    }

    @Override
    public void startActivity2(Intent intent, boolean forceActivity) {
        if (Log2.isLoggable("ActivityStackImpl", Log.DEBUG)) {
            Log2.debug("ActivityStackImpl", "startActivity(), mMainTaskId = " + mainTaskId
                    + ", intent = " + intent.toString());
        }

        try {
            if (mainTaskId >= 0) {
                bringTaskToFront(mainTaskId);
                // Pushes add at the front, so getLast is the earliest still-tracked activity of
                // the main task. Starting from it without FLAG_ACTIVITY_NEW_TASK normally places
                // the new activity in that task.
                Activity topActivity = activitiesByTask.get(mainTaskId).getLast();
                topActivity.startActivity(intent);
            } else {
                if (forceActivity) {
                    intent = ActivityLauncherActivity.createLaunchIntent(getContext(), intent);
                }
                // Starting an activity from the application context requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                getContext().startActivity(intent);
            }
        } catch (Exception e) {
            Log2.warn("ActivityStackImpl", "startActivity()", e);
        }
    }

    @Override
    public void finishActivities(ActivityFilter filter) {
        for (int j = 0; j < activitiesByTask.size(); j++) {
            LinkedList<Activity> activities = activitiesByTask.valueAt(j);
            for (Activity activity : activities) {
                if (filter.accepts(activity)) {
                    // finish only asks the activity to end; its entry stays in the list until
                    // popActivity removes it.
                    activity.finish();
                }
            }
        }
    }

    @Override
    public void popActivity(Activity activity) {
        int taskId = activity.getTaskId();
        LinkedList<Activity> list = activitiesByTask.get(taskId);
        if (list != null) {
            list.remove(activity);
            if (list.size() == 0) {
                // Clearing this lets the next newly created task list claim the main role through
                // the affinity check.
                activitiesByTask.delete(taskId);
                if (taskId == mainTaskId) {
                    mainTaskId = -1;
                }
            }
        }
    }

    @Override
    public long getSessionStartTime() {
        return (visibleCount > 0) ? sessionStartTime : 0;
    }

    @Override
    public void markActivityVisible(Activity activity) {
        // Only the change from 0 to 1 matters. With the 1000 ms timeout, suppose the last activity
        // hides at 5000. If the next one shows at 5600, that is not past 6000, so the session
        // continues and lastVisibleEnd is rolled back to the previous end. If it shows at 6500
        // instead, a new session starts at 6500.
        if (visibleCount++ == 0) {
            long now = SystemClock.elapsedRealtime();
            if (now > lastVisibleEnd + sessionTimeoutMs) {
                sessionStartTime = now;
            } else {
                lastVisibleEnd = previousVisibleEnd;
            }
        }
    }

    @Override
    public void markActivityInvisible(Activity activity) {
        if (--visibleCount == 0) {
            // Keeps the prior end so that a quick return can undo this one.
            previousVisibleEnd = lastVisibleEnd;
            lastVisibleEnd = SystemClock.elapsedRealtime();
        }
    }

}
