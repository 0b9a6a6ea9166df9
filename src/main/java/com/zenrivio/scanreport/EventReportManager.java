/*
 * Queues threat, infected-item and result events and delivers them to registered
 * ThreatEventListener callbacks on one background thread. The report methods wrap their data in
 * event objects and enqueue them, dropping them at once when no listener is registered. The worker
 * sleeps on queueMonitor until the queue is non-empty, drains it, and broadcasts each event to
 * every callback. Listener registration and broadcasting both lock callbacks, while the queue has
 * its own lock. The singleton's worker starts on the first getInstance call and loops for the life
 * of the process.
 */
package com.zenrivio.scanreport;

import android.content.Context;
import android.os.RemoteCallbackList;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TaskTrace;
import com.zenrivio.mdm.connmgr.InfectedItem;
import com.zenrivio.mdm.connmgr.Threat;
import com.zenrivio.mdm.connmgr.ThreatEventListener;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class EventReportManager {
    private static final String TAG = "EventReportManager";
    private static EventReportManager instance = null;
    
    private final Context appContext;
    private RemoteCallbackList<ThreatEventListener> callbacks = new RemoteCallbackList<ThreatEventListener>();
    /**
     * Holds the count of successful register calls minus successful unregister calls. It is
     * changed only while holding callbacks, and enqueue reads it to skip work when nobody listens.
     */
    private int listenerCount = 0;
    /**
     * Guarded by its own monitor; queueMonitor is used only for the wait/notify handoff to the
     * worker.
     */
    private List<ReportEvent> pendingEvents = new LinkedList<ReportEvent>();
    private Thread worker;
    private Object queueMonitor = new Object();
    
    /** Event Report Worker */
    private class ReportWorker extends Thread {
        public ReportWorker() {
        }
        
        /**
         * Runs forever; the TaskTrace times each dispatch batch, not the wait before it.
         */
        public void run() {
        	TaskTrace timer = new TaskTrace("MDM", "report");
            while (true) {
                waitForEvents();
                timer.begin();
                dispatchPendingEvents();
                timer.end();
            }
        }
    }
    
    private EventReportManager(Context ctx) {
        appContext = ctx.getApplicationContext();
    }
    
    synchronized
    public static EventReportManager getInstance(Context ctx) {
        // The first call creates the instance and starts its worker, so the worker exists before
        // any event can be queued.
        if(instance == null) {
            instance = new EventReportManager(ctx);
            instance.startWorker();
        }
        return instance;
    }
    
    private void dispatchPendingEvents() {
        // The queue is emptied before the listener count is checked. If every callback has gone
        // away in the meantime, the drained events are discarded rather than kept for later.
        List<ReportEvent> events = drainPendingEvents();
        Iterator<ReportEvent> iter = events.iterator();
        ReportEvent event;
        
        synchronized (callbacks) {
            try {
                // beginBroadcast must be matched by finishBroadcast, which the finally block
                // guarantees even on the early return below.
                int n = callbacks.beginBroadcast();
                if(n<=0) {
                	return;
                }
                while(iter.hasNext()) {
                    event = iter.next();
                    if(event instanceof ThreatEvent) {
                        ThreatEvent e = (ThreatEvent)event;
                        Threat threat = new Threat(e.timestamp, e.threatType, e.threatName);
                        // Each callback is called inside its own try block, so one failing
                        // listener does not stop delivery to the others or to later events.
                        for(int i=0; i<n; i++) {
                            try {
                                callbacks.getBroadcastItem(i).onThreat(threat);
                            } catch (Exception ex) {
                                Log2.error(TAG, "", ex);
                            }
                        }
                    } else if(event instanceof InfectedItemEvent){
                        InfectedItemEvent infectedItemEvent = (InfectedItemEvent)event;
                        InfectedItem infectedItem = new InfectedItem(infectedItemEvent.path);
                        for(int i=0; i<n; i++) {
                            try {
                                callbacks.getBroadcastItem(i).onInfectedItem(infectedItem);
                            } catch (Exception ex) {
                                Log2.error(TAG, "", ex);
                            }
                        }
                    } else if(event instanceof ResultEvent) {
                        ResultEvent e = (ResultEvent)event;
                        for(int i=0; i<n; i++) {
                            try {
                                callbacks.getBroadcastItem(i).onResult(e.code,e.message);
                            } catch (Exception ex) {
                                Log2.error(TAG, "", ex);
                            }
                        }
                    }
                    // Removes the event only from the drained copy; events of any other type are
                    // skipped without delivery.
                    iter.remove();
                }
            } finally {
                callbacks.finishBroadcast();
            }
        }
    }
    
    /**
     * With no listeners the event is dropped. An event equal to one already queued is not added
     * again and does not wake the worker.
     */
    private void enqueue(ReportEvent event) {
        synchronized(callbacks) {
            if(listenerCount <= 0)
                return;
        }
        boolean notify = false;
        synchronized(pendingEvents) {
            if(!pendingEvents.contains(event)) {
                pendingEvents.add(event);
                notify = true;
            }
        }
        if(notify)
            notifyWorker();
    }
    
    private void startWorker() {
        worker = new ReportWorker();
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }
    
    private boolean hasPendingEvents() {
        synchronized(pendingEvents) {
            if(pendingEvents.isEmpty()) {
                return false;
            }
        }
        return true;
    }
    
    private void waitForEvents() {
        synchronized(queueMonitor) {
            // The condition is rechecked after every wakeup, and an interrupt is only logged.
            // enqueue adds under pendingEvents before it notifies under queueMonitor, and this
            // check runs while holding queueMonitor, so a notify cannot fall between the check and
            // the wait.
            while(hasPendingEvents() == false) {
                try {
                    queueMonitor.wait();
                } catch (InterruptedException e) {
                    Log2.error(TAG, "", e);
                }
            }
        }
    }
    
    private void notifyWorker() {
        synchronized(queueMonitor) {
            // notify is enough here, because the single ReportWorker is the only thread that waits
            // on this monitor.
            queueMonitor.notify();
        }
    }
    
    /**
     * Moves every queued event into a new list under the queue lock, leaving the queue empty for
     * producers while delivery happens.
     */
    private List<ReportEvent> drainPendingEvents() {
        synchronized(pendingEvents) {
            List<ReportEvent> events = new LinkedList<ReportEvent>();
            Iterator<ReportEvent> iter = pendingEvents.iterator();
            while(iter.hasNext()) {
                events.add(iter.next());
                iter.remove();
            }
            return events;
        }
    }
    
    /**
     * Report result 
     */
    public void reportResult(int code, String msg){
    	enqueue(new ResultEvent(code, msg));
    }
    
    /**
     * Track threat event.
     * 
     * @param threat threat object
     */
    public void reportThreat(com.zenrivio.dsf.scan.core.Threat threat) {
        enqueue(new ThreatEvent(appContext, threat));
    }
    
    /**
     * Register threat event listener.
     * 
     * @param listener callback object
     */
    public boolean registerListener(ThreatEventListener listener) {
        synchronized(callbacks) {
            // register returns false when the list has been killed or the listener's process has
            // died; in that case the count is left unchanged.
            if(callbacks.register(listener)) {
                listenerCount++;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Track infected items event.
     * 
     * @param threat threat object
     */
    public void reportInfectedItem(com.zenrivio.dsf.scan.core.Threat threat) {
        enqueue(new InfectedItemEvent(appContext, threat));
    }
    
    /**
     * Unregister threat event listener.
     * 
     * @param listener callback object
     */
    public boolean unregisterListener(ThreatEventListener listener) {
        synchronized(callbacks) {
            // unregister returns false for a listener that is not registered, so the count drops
            // only on real removals.
            if(callbacks.unregister(listener)) {
                listenerCount--;
                return true;
            }
        }
        return false;
    }
}
