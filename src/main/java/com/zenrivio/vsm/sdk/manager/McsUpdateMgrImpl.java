/*
 * Runs engine updates one at a time through a shared EngineUpdateManager, queuing requests and
 * reporting each task's lifecycle to its own listeners and to manager-wide listeners. startUpdate
 * adds a task to pendingTasks, and startNextTask moves the head into activeTask and binds that
 * task's EngineCallback to the engine. The engine's start, progress, profile and finish events
 * then flow through the callback, which updates the task's status and progress. On finish, the
 * callback clears activeTask and starts the next queued task. queueLock guards both activeTask and
 * pendingTasks, so every read or change of the queue happens inside it.
 */
package com.zenrivio.vsm.sdk.manager;

import android.content.Context;

import com.zenrivio.android.collect.ItemStore;
import com.zenrivio.android.collect.ListItemStore;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.engine.UpdateProfile;
import com.zenrivio.mcs.engine.EngineUpdateManager;
import com.zenrivio.mcs.engine.McsScanEngine;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.ScanModule;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class McsUpdateMgrImpl extends ScanModule implements
        McsUpdateMgr {
    private static final String TAG = "McsUpdateMgrImpl";
    /**
     * Created lazily by getInstance under instanceLock; once set it is returned for every later
     * call.
     */
    private static McsUpdateMgrImpl instance = null;
    private static Object instanceLock = new Object();
    private ItemStore<UpdateListener> observers = 
        new ListItemStore<UpdateListener>();    
    private final EngineUpdateManager engine;
    /**
     * Guards activeTask and pendingTasks together, so moving a task from the queue to the active
     * slot is atomic.
     */
    private Object queueLock = new Object();
    /**
     * The task currently bound to the engine, or null when no update runs; at most one task is
     * active at a time.
     */
    private UpdateTask activeTask = null;
    private final List<UpdateTask> pendingTasks = new LinkedList<UpdateTask>();
    
    /**
     * Returns null only when no instance exists yet and context is null; after the first creation
     * the context argument is ignored.
     */
    public static McsUpdateMgrImpl getInstance(Context context) {
        synchronized (instanceLock) {
            if (instance == null) {
                if (context == null)
                    return null;
                instance = new McsUpdateMgrImpl(context);
            }
            return instance;
        }
    }

    private McsUpdateMgrImpl(Context context) {
        // The scan engine is initialised with the context before the shared update manager is
        // obtained; every task later binds to that same manager.
        McsScanEngine.getInstance().init(context);
        engine = EngineUpdateManager.getInstance();
    }
    
    /**
     * These manager-wide notifications reach listeners registered through addListener, and are
     * skipped entirely while isEnabled2 returns false; per-task observers are notified separately
     * by the callback.
     */
    private void notifiyMcsUpdateStart(McsUpdateMgr.UpdateTask task) {
        Log2.debug(TAG, "notifiyMcsUpdateStart.");
        if (!isEnabled2())
            return;
        for (UpdateListener listener : observers.getItems())
            listener.onStarted(task);
    }
    
    private void notifiyMcsUpdateProgress(McsUpdateMgr.UpdateTask task) {
        if (!isEnabled2())
            return;
        for (UpdateListener listener : observers.getItems())
            listener.onProgress(task);
    }
    
    /**
     * Clears the slot only if it still holds this task, so a late finish cannot wipe out a
     * different task that became active since.
     */
    private void clearActive(UpdateTask task) {
        synchronized (queueLock) {
            if (activeTask == task)
                activeTask = null;
        }
    }
    
    private void notifyMcsUpdateFinish(McsUpdateMgr.UpdateTask task) {
        Log2.debug(TAG, "notifyMcsUpdateFinish.");
        if (!isEnabled2())
            return;
        for (UpdateListener listener : observers.getItems())
            listener.onFinished(task);
    }
    
    /**
     * A single update with its own observers, status and progress; its EngineCallback is
     * registered on the engine only while the task is active.
     */
    private final class UpdateTask implements com.zenrivio.vsm.sdk.McsUpdateMgr.UpdateTask {        
        private final ItemStore<UpdateListener> observers = new ListItemStore<UpdateListener>(1);
        private final EngineCallback engineCallback = new EngineCallback();
        private Status status = Status.Ready;
        private float progress = 0.0f;
        private boolean cancelRequested = false;
        /**
         * Set only from the engine's needReboot flag when the update finishes.
         */
        private volatile boolean finished = false;
        private EngineUpdateManager engine = null;
        final UpdateRequest request;
        
        public UpdateTask(UpdateRequest request, UpdateListener initialObserver) {
            this.request = request;
            if (null != initialObserver)
                observers.add(initialObserver);
        }
        
        @Override
        public UpdateRequest getRequest() {
            return request;
        }
        
        /**
         * Registers the callback so engine events start reaching this task; detachEngine undoes
         * this.
         */
        void bindEngine(EngineUpdateManager engine) {
            synchronized (this) {
                this.engine = engine;
                this.engine.addListener(engineCallback);
            }
        }
        
        void addObserver(UpdateListener observer) {
            if (observer != null)
                observers.add(observer);
        }
        
        @Override
        public Status getStatus() {
            return status;
        }
        
        void removeObserver(UpdateListener observer) {
            observers.remove(observer);
        }

        @Override
        public boolean isRunning() {
            return finished;
        }

        @Override
        public float getProgress() {
            return progress;
        }

        @Override
        public void cancel() {
            cancelTask(this);
        }
        
        class EngineCallback implements EngineUpdateManager.UpdateListener {
            @Override
            public void onFinished(boolean succeeded, boolean abort,
                    boolean needReboot) {
                // A success wins over any cancel request; otherwise an engine abort or an earlier
                // requestCancel marks the task Canceled, and anything else is Failed.
                if (succeeded)
                    status = Status.Succeeded;
                else if (abort || cancelRequested)
                    status = Status.Canceled;
                else
                    status = Status.Failed;
                progress = 1.0f;
                finished = needReboot;
                // Detaching and clearing the active slot must come before startNextTask, because
                // startNextTask only dequeues when activeTask is null and the next task binds its
                // own callback to the same engine.
                detachEngine();
                clearActive(UpdateTask.this);
                for (UpdateListener listener : observers.getItems())
                    listener.onFinished(UpdateTask.this);
                notifyMcsUpdateFinish(UpdateTask.this);
                startNextTask();
            }

            @Override
            public void onProgress(int downloaded, int total, int step) {
                status = Status.Downloading;
                // downloading fills the first half of the progress, step 1 the second half
                if (total != 0) {
                    // Example: 30 of 60 units gives 0.5, halved to 0.25; at step 1 the same
                    // numbers give 0.75, and 60 of 60 at step 1 gives 1.0 and switches the status
                    // to Installing. When total is 0 the previous progress value is kept.
                    progress = (float) downloaded / total;
                    progress *= 0.5f;
                }
                if (1 == step) {
                    progress += 0.5f;
                    if (downloaded == total)
                        status = Status.Installing;
                }
                for (UpdateListener listener : observers.getItems())
                    listener.onProgress(UpdateTask.this);
                notifiyMcsUpdateProgress(UpdateTask.this);
            }

            @Override
            public void onStart() {
                status = Status.Connecting;
                for (UpdateListener listener : observers.getItems())
                    listener.onStarted(UpdateTask.this);
                notifiyMcsUpdateStart(UpdateTask.this);
            }

            @Override
            public void onProfile(UpdateProfile profile) {
                // Profile events go only to the manager-wide listeners, not to the task's own
                // observers.
                if (isEnabled2()) {
                    for (UpdateListener listener : McsUpdateMgrImpl.this.observers.getItems()) {
                        listener.onProfileLoaded(profile);
                    }
                }
            }

            @Override
            public boolean wantsCancel() {
                return cancelRequested;
            }
        }
        
        /**
         * The reference is swapped out under the task lock, so removeListener runs at most once
         * per binding and outside the lock.
         */
        void detachEngine() {
            EngineUpdateManager engine;
            synchronized (this) {
                if (this.engine == null)
                    return;
                engine = this.engine;
                this.engine = null;
            }
            engine.removeListener(engineCallback);
        }
        
        /**
         * Only a task that has not reached Installing or a finished state can be asked to cancel;
         * in any other state the request is ignored.
         */
        void requestCancel() {
            switch (status) {
            case Ready:
            case Connecting:
            case Downloading:
                cancelRequested = true;
                status = Status.Canceling;
                break;
            default:
                break;
            }
        }
        
        /**
         * Used for tasks removed from the queue before they ever ran, so no engine event will
         * come; this reports the final Canceled state directly to both sets of listeners.
         */
        void finishCanceled() {
            cancelRequested = true;
            status = Status.Canceled;
            progress = 1.0f;
            for (UpdateListener listener : observers.getItems())
                listener.onFinished(UpdateTask.this);
            notifyMcsUpdateFinish(UpdateTask.this);
        }
    }
    
    private void startTask(UpdateTask task) {
        task.bindEngine(engine);
        // A request type of 1 updates from a local file path; any other type downloads from the
        // request's source and channel.
        if (task.request.type == 1) {
            engine.updateFromFile(task.request.path);
        } else {
            engine.updateFromURL(task.request.source, task.request.channel);
        }        
    }
    
    private void startNextTask() {
        UpdateTask task = null;
        synchronized (queueLock) {
            // Does nothing while a task is active or the queue is empty; the dequeued task is
            // started outside queueLock.
            if (activeTask == null && !pendingTasks.isEmpty()) {
                task = pendingTasks.remove(0);
                activeTask = task;
            }
        }
        if (task != null)
            startTask(task);
    }
    
    @Override
    public McsUpdateMgr.UpdateTask startUpdate(UpdateRequest request, UpdateListener listener) {
        UpdateTask task = null;
        if (!isEnabled2())
            return task;
        synchronized (queueLock) { 
            // While an update is active or queued, a new request does not queue a second task: the
            // listener is attached to the active task, or else to the head of the queue, and that
            // task is returned. The new request itself is not used in this case.
            if (activeTask != null || !pendingTasks.isEmpty()) {
                task = (activeTask != null) ? activeTask : pendingTasks.get(0);
                task.addObserver(listener);
            } else {
                task = new UpdateTask(request, listener);
                pendingTasks.add(task);
            }
        }
        // Called outside queueLock; if an update is already active this call leaves the queue
        // unchanged.
        startNextTask();
        return task;
    }

    @Override
    public void cancelMatching(UpdateFilter filter, boolean cancelActive) {
        Log2.debug(TAG, "cancelMcsUpdate.");
        if (!isEnabled2())
            return;
        synchronized (queueLock) {
            // Pending tasks are tested with accept(task, false) and the active task with
            // accept(task, true); a null filter cancels every pending task and, if cancelActive is
            // set, the active one.
            if (filter != null) {
                Iterator<UpdateTask> it = pendingTasks.iterator();
                while (it.hasNext()) {
                    UpdateTask task = it.next();
                    if (filter.accept(task, false)) {
                        it.remove();
                        task.finishCanceled();
                    }
                }
            } else {
                for (UpdateTask task : pendingTasks)
                    task.finishCanceled();
                pendingTasks.clear();
            }
            if (cancelActive) {
                if (activeTask != null) {
                    if (filter == null || filter.accept(activeTask, true))
                        activeTask.requestCancel();
                }
            }
        }
    }
    
    void cancelTask(UpdateTask task) {
        Log2.debug(TAG, "cancelDeviceScan.");
        if (!isEnabled2() || task == null)
            return;
        synchronized (queueLock) {
            // A task that is still queued is removed and finished at once; otherwise it is treated
            // as active and asked to cancel through the engine's wantsCancel poll.
            for (Iterator<UpdateTask> it = pendingTasks.iterator(); it.hasNext();) {
                if (task == it.next()) {
                    it.remove();
                    task.finishCanceled();
                    return;
                }
            }
            task.requestCancel();
        }
    }

    @Override
    protected void onStop() {
        // Queued tasks end as Canceled right away, while the active task only receives a cancel
        // request and finishes through its engine callback.
        synchronized (queueLock) {
            for (UpdateTask task : pendingTasks)
                task.finishCanceled();
            pendingTasks.clear();
            if (activeTask != null)
                activeTask.requestCancel();
        }
    }

    @Override
    public void addListener(UpdateListener listener) {
        observers.add(listener);
    }

    @Override
    public void removeListener(UpdateListener listener) {
        // The listener is also removed from each task's own observers, since startUpdate may have
        // attached it to an active or queued task.
        observers.remove(listener);
        synchronized (queueLock) {
            if (activeTask != null)
                activeTask.removeObserver(listener);
            for (UpdateTask task : pendingTasks)
                task.removeObserver(listener);
        }
    }

    @Override
    public McsUpdateMgr.UpdateTask getCurrentTask() {
        UpdateTask task = null;
        if (!isEnabled2())
            return task;
        
        synchronized (queueLock) {
            task = activeTask;
        }
        return task;
    }

    @Override
    public String getUpdateVersion() {
        return engine.getEngineVersion();
    }
}
