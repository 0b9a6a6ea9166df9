package com.zenrivio.csp.internal.base;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.csp.internal.base.enrollment.EnrollmentTask;
import com.zenrivio.csp.internal.base.enrollment.context.EnrollmentDataUploadTask;
import com.zenrivio.csp.internal.base.policy.PolicyRefreshTask;
import com.zenrivio.csp.internal.base.scheduler.CspScheduledTaskManager;
import com.zenrivio.csp.internal.base.scheduler.TaskScheduler;
import com.zenrivio.csp.internal.base.tasks.InstrumentationDataSyncTask;
import com.zenrivio.csp.internal.base.tasks.InstrumentationDataUploadTask;
import com.zenrivio.csp.internal.base.update.PolicyUpdateTask;

/**
 * This class helps setup Core internal task scheduling.
 * This will mainly include
 * - instrumentation event upload task scheduling
 * - enrollment
 * - Any other tasks setup
 */
public class CoreScheduler {

    private static Context context;
    
    // Singleton pattern
    private static CoreScheduler instance = null;
    
    /**
     * The context is static and is set only by the first getInstance call; contexts passed later
     * are ignored.
     */
    private CoreScheduler(Context context) {
        CoreScheduler.context = context;
    }
    
    /**
     * Double-checked creation returns the same instance for every context.
     */
    public static CoreScheduler getInstance(Context context) {      
        if(instance == null) {
            synchronized (CoreScheduler.class) {
                if(instance == null) instance = new CoreScheduler(context);
            }
        }
        return instance;
    }
    
    /**
     * Register required tasks with {@link TaskScheduler}
     * @return True if successful
     */
    public boolean registerTasks() {
        // All tasks are added before registerServerTaskTypes is called.
        TaskScheduler sched = TaskScheduler.getInstance(context);

        //add policy update refresh tasks
        sched.addTask(new PolicyUpdateTask(context));
        
        //add enrollment tasks
        sched.addTask(new EnrollmentTask(context));
        sched.addTask(new EnrollmentDataUploadTask(context));

        //add a new policy refresh task
        sched.addTask(new PolicyRefreshTask(context));
        
        //add Instrumentation related tasks
        if ( CspManager.isSdkEnabled() ) {
            sched.addTask(new InstrumentationDataUploadTask(context));
            sched.addTask(new InstrumentationDataSyncTask(context));
        }

        sched.registerServerTaskTypes();

        return true;
    }
    
    /**
     * Start scheduling the tasks
     */
    public void startTasks() {
        // Start and stop both target CspScheduledTaskManager, so they address the same scheduled
        // work.
        Intent intent = new Intent(context, CspScheduledTaskManager.class);
        TaskScheduler.getInstance(context).startScheduler(context, intent);
    }
    
    /**
     * Stop all scheduled tasks
     */
    public void stopTasks() {
        Intent intent = new Intent(context, CspScheduledTaskManager.class);
        TaskScheduler.getInstance(context).stopScheduler(context, intent);
    }

}
