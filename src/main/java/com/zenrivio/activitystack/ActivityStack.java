package com.zenrivio.activitystack;

import android.app.Activity;
import android.content.Intent;

/**
 * ActivityStackImpl's task lists and visible count stay consistent only when every push has a
 * matching pop and every visible mark has a matching invisible mark. Callers usually go through
 * ActivityStackDelegate, which tolerates a missing implementation.
 */
public interface ActivityStack {
    /**
     * An interface that filters Activity objects in the ActivityStack.
     */
    public static interface ActivityFilter {
        /**
         * Returns whether or not the {@link Activity} should be selected.
         *
         * @param activity the Activity to filter
         * @return <code>true</code> if this filter selects the specified activity
         */
        boolean accepts(Activity activity);
    }

    /**
     * Brings the main task to front.
     */
    public void moveMainTaskToFront();

    /**
     * Returns the number of activities in the main task.
     */
    public int numberOfActivitiesInMainTask();

    /**
     * Pushes the activity onto the stack.
     */
    public void pushActivity2(Activity activity);

    /**
     * Starts an activity on top of the main task, or in a new task if there is no main task.
     */
    public void startActivity2(Intent intent, boolean forceNewTask);

    /**
     * Finishes activities that match the specified filter.
     *
     * @param filter An ActivityFilter instance.
     */
    public void finishActivities(ActivityFilter filter);

    /**
     * Pops the activity from the stack.
     */
    public void popActivity(Activity activity);

    /**
     * Returns the time when the foreground session started. 0 means there is no foreground session.
     */
    public long getSessionStartTime();

    /**
     * Marks an activity visible.
     */
    public void markActivityVisible(Activity activity);

    /**
     * Marks an activity invisible.
     */
    public void markActivityInvisible(Activity activity);
}
