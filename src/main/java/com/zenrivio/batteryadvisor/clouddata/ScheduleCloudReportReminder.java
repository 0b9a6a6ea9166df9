/*
 * Scheduled reminder that starts the cloud report client while holding an alive lock. Within the
 * first 20 minutes after boot it only postpones itself. Afterwards it acquires a lock tagged with
 * this class's simple name, starts the client with the callback and the lock, and then reports
 * completion.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;
import android.os.SystemClock;

import com.zenrivio.android.alivelock.AliveLock;
import com.zenrivio.android.alivelock.AliveLockManagerDelegate;
import com.zenrivio.schedule.ScheduleCallback;
import com.zenrivio.schedule.ScheduleReminder;

final class ScheduleCloudReportReminder implements ScheduleReminder {
    private static final long COLDSTART_DELAY = 20 * 60 * 1000;
    
    private static final long serialVersionUID = -7602603473717960058L;

    /* (non-Javadoc)
     * @see com.zenrivio.schedule.ScheduleReminder#remind(android.content.Context, int, com.zenrivio.schedule.ScheduleCallback)
     */
    @Override
    public void remind(Context context, int state, ScheduleCallback callback) {
        
        if (SystemClock.elapsedRealtime() <= COLDSTART_DELAY) {
            callback.postpone(COLDSTART_DELAY);
        } else {
            AliveLockManagerDelegate lockMan = new AliveLockManagerDelegate(context);
            String lockTag =ScheduleCloudReportReminder.class.getSimpleName();
            
            AliveLock lock = lockMan.acquire(lockTag);
            // The report run is given 60000 ms, half the 120000 ms that the two lookup reminders
            // pass.
            lock.acquireFor(context, 1, 60000);
            
            CloudManager cloudMgr = CloudManager.getInstance(context);
            
            CloudStartable client = cloudMgr.getClient("ba.cloud.client.report");
            client.start(callback, lock);
            
            callback.complete();
        }
        
    }

}
