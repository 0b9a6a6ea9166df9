/*
 * Accepts one content item or a collection, wraps them in a QueryTask and hands that task to a
 * thread pool created with two threads, returning the task itself as the caller's GtiTag handle.
 * The single-item overload wraps its argument in a list and delegates to the collection overload.
 * Every task gets the same listener, whose interface declares no methods.
 */
package com.zenrivio.android.gti.query;

import android.content.Context;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.gti.GtiCallback;
import com.zenrivio.android.gti.GtiContent;
import com.zenrivio.android.gti.GtiScorer;
import com.zenrivio.android.gti.GtiTag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 
 * GtiQueryExecutor dispatch & manage GtiQuery task
 * 
 */

public final class GtiQueryExecutor {

    private Context context = null;
    private static String tag = "GtiQueryImpl";
    private ThreadPoolExecutor executor = null;

    public GtiQueryExecutor(Context context) {
        this.context = context;
        executor = TaskExecutor.createThreadPool(2, tag);
    }

    /**
     * Do dispatch one GtiQueryObj to task
     * 
     * @param gObj
     * @param policy
     * @param cb
     * @return
     */
    public GtiTag query(GtiContent gObj, GtiScorer policy, GtiCallback cb) {
        // A null item is rejected up front rather than becoming a list with a null entry.
        if (gObj == null) {
            throw new IllegalArgumentException("GtiQueryObj list is invalid.");
        }

        List<GtiContent> list = new ArrayList<GtiContent>();
        list.add(gObj);
        return query(list, policy, cb);
    }

    /**
     * Dispatch GtiQueryObj list to task
     * 
     * @param gObjs
     * @param policy
     * @param cb
     * @return
     */
    public GtiTag query(Collection<GtiContent> gObjs, GtiScorer policy, GtiCallback cb) {
        // Null or empty collections throw, so every dispatched task has at least one item.
        if (gObjs == null || gObjs.size() == 0) {
            throw new IllegalArgumentException("GtiQueryObj list is invalid.");
        }

        QueryTask task = new QueryTask(context, gObjs, policy, cb);
        task.setListener(listener);
        // The call returns at once; results arrive later through the callback, on the pool and
        // background threads.
        executor.execute(task);
        return task;
    }

    QueryTask.QueryListener listener = new QueryTask.QueryListener() {};
}
