/*
 * Keeps one process-wide Status per uri and an overall status equal to the highest Status ordinal
 * among them. updateUriStatus records a uri's status and, when it changed, recomputes that
 * maximum, checks whether the overall status is dropping to Safe for a share uri, and stores it
 * with setStatus. Changes reach Observable observers through ObserverNotifier and
 * StatusChangeListener callbacks through NotifySafeTask, both on TaskExecutor threads. uriLock
 * guards the map and statusLock the current status; updateUriStatus takes them in that order.
 */
package com.zenrivio.floatingwindow;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableRunnable;
import com.zenrivio.assistant.share.ShareSessionUtils;
import com.zenrivio.assistant.storage.AssistantStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

public class StatusManager extends Observable {
    /**
     * Double-checked lazy singleton; volatile makes the fully built instance visible to threads
     * that skip the lock.
     */
    private static volatile StatusManager instance = null;

    private Context appContext;
    private ObserverNotifier observerNotifier;

    private Map<String, Status> statusByUri = new HashMap<String, Status>();
    private Object uriLock = new Object();

    private static final Status unknownStatus = Status.Unknown;
    private static final Status safeStatus = Status.Safe;
    private Status currentStatus = unknownStatus;
    private Object statusLock = new Object();

    /**
     * Notified when a uri changed to safe.
     */
    public interface StatusChangeListener {
        public void onUriChanged(String uri);
    }

    /**
     * Declaration order is severity, from Idle at ordinal 0 to Risk at 5; the overall status is
     * the highest ordinal.
     */
    public enum Status {
        Idle, Safe, Unknown, Info, Reminding, Risk
    }

    private List<StatusChangeListener> listeners = new ArrayList<StatusChangeListener>();

    private StatusManager(Context context) {
        appContext = context.getApplicationContext();
        observerNotifier = new ObserverNotifier(appContext);
    }

    public static StatusManager getInstance(Context context) {
        if (instance == null) {
            synchronized (StatusManager.class) {
                if (instance == null) {
                    instance = new StatusManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Fires only when the new overall status is Safe, the uri passes
     * ShareSessionUtils.isShareUri2, and the current status is above Safe but not Unknown.
     * Example: map {a=Safe, b=Risk} with current Risk, then b set to Safe: the maximum is Safe,
     * and Risk at ordinal 5 is above Safe at 1, so the task is submitted.
     */
    private void notifyChangeToSafe(Status status, String uri) {
        if (status == null || status != safeStatus || !ShareSessionUtils.isShareUri2(uri)) {
            return;
        }
        synchronized (statusLock) {
            if ((currentStatus == null) || (currentStatus == status)) {
                return;
            }
            if (unknownStatus.ordinal() == currentStatus.ordinal()) {
                return;
            }
            if (currentStatus.ordinal() <= safeStatus.ordinal()) {
                return;
            }
        }

        if (Log2.isLoggable("StatusManager", Log.DEBUG)) {
            Log2.debug("StatusManager", "notifyChangeToSafe because of monitor: " + uri);
        }
        TaskExecutor.submit(new NotifySafeTask(appContext, uri));
    }

    private static class NotifySafeTask extends TraceableRunnable {
        private String uri;
        private Context context;

        private NotifySafeTask(Context context, String uri) {
            super("AM", "notify");
            this.uri = uri;
            this.context = context;
        }

        @Override
        public void run() {
            // The uri is stored under last_safe_uri before listeners are told.
            AssistantStorage.putString(context, "last_safe_uri", uri);
            StatusManager.getInstance(context).notifyListeners(uri);
        }

    }

    private void notifyListeners(String uri) {
        List<StatusChangeListener> tmpCopy;
        // The list is copied under the lock so the callbacks run without holding it.
        synchronized (listeners) {
            tmpCopy = new ArrayList<StatusManager.StatusChangeListener>(listeners);
        }
        final int count = tmpCopy.size();
        for (int i = 0; i < count; i++) {
            tmpCopy.get(i).onUriChanged(uri);
        }
    }

    public Status getStatus() {
        synchronized (statusLock) {
            return currentStatus;
        }
    }

    public Status getUriStatus(String uri) {
        synchronized (uriLock) {
            return statusByUri.get(uri);
        }
    }

    public Status updateUriStatus(String uri, Status newStatus) {
        Status maxStatus = null;
        Status oldStatus = null;

        if (uri == null || newStatus == null) {
            return null;
        }

        if (Log2.isLoggable("StatusManager", Log.DEBUG)) {
            Log2.debug("StatusManager", "uri = " + uri + " newStatus = " + newStatus);
        }
        synchronized (uriLock) {
            // put returns the previous value, which is also this method's result; it is null for a
            // new uri.
            oldStatus = statusByUri.put(uri, newStatus);

            // Recomputed only on a change; the map holds at least this entry, so the first next()
            // always succeeds.
            if (oldStatus == null || !oldStatus.equals(newStatus)) {
                Set<Map.Entry<String, Status>> statusEntrySet = statusByUri.entrySet();
                Iterator<Map.Entry<String, Status>> items = statusEntrySet.iterator();
                maxStatus = items.next().getValue();
                while (items.hasNext()) {
                    Status curStatus = items.next().getValue();
                    if (curStatus.ordinal() > maxStatus.ordinal()) {
                        maxStatus = curStatus;
                    }
                }
            }
            if (maxStatus != null) {
                // Must precede setStatus, because notifyChangeToSafe compares against the status
                // from before this update.
                notifyChangeToSafe(maxStatus, uri);
                setStatus(maxStatus);
            }
        }

        if (Log2.isLoggable("StatusManager", Log.DEBUG)) {
            Log2.debug("StatusManager", "maxStatus = " + maxStatus);
        }

        return oldStatus;
    }

    public void setStatus(Status status) {
        if (status != null) {
            synchronized (statusLock) {
                // An unchanged status sends no notification; otherwise setChanged marks the
                // Observable and notifyObservers runs later on an executor thread.
                if (currentStatus == status) {
                    return;
                }
                currentStatus = status;
            }
            setChanged();
            TaskExecutor.submit(observerNotifier);
        }
    }

    private static class ObserverNotifier implements Runnable {
        private Context context;

        private ObserverNotifier(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            StatusManager.getInstance(context).notifyObservers();
        }
    }
}
