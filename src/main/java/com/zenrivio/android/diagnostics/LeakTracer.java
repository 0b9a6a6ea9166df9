/*
 * Logs the lifetime of objects registered through track(). Each object is held by a weak reference
 * tied to a reference queue. A single low-priority daemon thread, started on the first track()
 * call while enabled, blocks on that queue and logs each object once the garbage collector clears
 * it. The map from reference to record is shared by tracking callers, dump() and that thread, so
 * every access synchronizes on it. All output goes through Log2 at INFO under the tag LeakTracer.
 */
package com.zenrivio.android.diagnostics;

import android.os.SystemClock;
import android.util.Log;

import java.io.Closeable;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Tracks objects to detect possible memory leaks.
 */
public final class LeakTracer extends Thread implements Closeable
{
    /**
     * Captures elapsed realtime at creation, so the ages printed later count from registration.
     */
    private final static class LeakRecord{
        public final long startTime = SystemClock.elapsedRealtime();
        public final String description;

        public LeakRecord(final String description){
            this.description = description;
        }
    }

    private static volatile LeakTracer instance = null;
    private static volatile boolean enabled = false;

    /**
     * Keys are the weak references themselves, which compare by identity, so the reference taken
     * from the queue finds its own entry; tracking the same object twice makes two entries.
     */
    private final HashMap<Reference<Object>, LeakRecord> tracked = new HashMap<Reference<Object>, LeakRecord>();
    private final ReferenceQueue<Object> referenceQueue = new ReferenceQueue<Object>();

    private  LeakTracer(){
        super("LeakTracer");
    }

    /**
     * Returns the argument unchanged so the call can wrap an expression; while disabled it does
     * nothing else.
     */
    public static <T> T track(T tracked, String description){
        if(enabled){
            LeakTracer localTracer = instance;
            if(null == localTracer){
                synchronized(LeakTracer.class){
                    // Both flags are checked again under the class lock, so at most one tracer
                    // thread is created.
                    if(enabled && (null == instance)){
                        instance = new LeakTracer();
                        instance.setDaemon(true);
                        instance.setPriority(Thread.NORM_PRIORITY - 1);
                        instance.start();
                    }
                    localTracer = instance;
                }
            }
            if(null != localTracer){
                localTracer.register(tracked, description);
            }
        }
        return tracked;
    }

    public static void dump(){
        if(enabled){
            final LeakTracer localTracer = instance;
            if(null != localTracer){
                localTracer.dumpLeaks();
            }
        }
    }

    private void dumpLeaks(){
        final ArrayList<LeakRecord> trackedCopy;
        synchronized(tracked){
            trackedCopy = new ArrayList<LeakRecord>(tracked.values());
        }
        // Sorts oldest registrations first; the long difference is reduced to its sign because
        // casting it to int could overflow.
        Collections.sort(trackedCopy, new Comparator() {
            public int compareRecords(LeakRecord lhs, LeakRecord rhs) {
                long ret = lhs.startTime - rhs.startTime;
                return ((ret > 0) ? 1 : ((ret < 0) ? -1 : 0));
            }
            @Override
            public int compare(Object o1, Object o2) {
                return compareRecords((LeakRecord)o1, (LeakRecord)o2);
            }
        });

        for(LeakRecord record : trackedCopy){
            if(Log2.isLoggable("LeakTracer", Log.INFO)){
                Log2.info("LeakTracer", "[Dump] [d: " + (SystemClock.elapsedRealtime() - record.startTime) + "ms] " + record.description);
            }
        }
    }

    private void register(Object tracked, final String description){
        // Prefixes the description with the object's class name and hashCode, for example
        // "[java.lang.Object(12345)] text".
        final LeakRecord record = new LeakRecord("[" + tracked.getClass().getName() + "("+ tracked.hashCode() +")] " + description);
        synchronized(this.tracked){
            this.tracked.put(new WeakReference<Object>(tracked, referenceQueue), record);
        }
        if(Log2.isLoggable("LeakTracer", Log.INFO)){
            Log2.info("LeakTracer", "[Add] " + record.description);
        }
    }

    @Override
    public void close() {
        // The interrupt ends run() through its InterruptedException handler.
        this.interrupt();
    }

    @Override
    public void run() {
        while(true){
            try {
                // Blocks until the collector enqueues a cleared reference.
                final Reference<? extends Object> reference = referenceQueue.remove();
                final LeakRecord record;
                synchronized(tracked){
                    record = tracked.remove(reference);
                }
                if(Log2.isLoggable("LeakTracer", Log.INFO)){
                    Log2.info("LeakTracer", "[Finalize] [d: " + (SystemClock.elapsedRealtime() - record.startTime) + "ms] " + record.description);
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

}
