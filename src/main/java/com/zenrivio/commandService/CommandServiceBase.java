package com.zenrivio.commandService;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableWakeLock;
import com.zenrivio.app.BaseService;
import com.zenrivio.command.Command;
import com.ixsarix.core.CallbackListener;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base for started services. Operations are counted and stopSelf is called once none remain and no
 * request is being handled.
 */
public abstract class CommandServiceBase extends BaseService implements 
													CallbackListener {
	public static final String TAG = "BaseWSService";
	/**
	 * Creates and acquires a new partial wake lock only when none is held. Calls while one is held
	 * change nothing, including lockCounter.
	 */
	public static synchronized void acquireWakeLock(final Context context) {
		Log2.debug(TAG, "Acquired wake lock");
		if(mWakeLock == null || !mWakeLock.isHeld()) {
				PowerManager manager = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
		    	mWakeLock = new TraceableWakeLock(context, PowerManager.PARTIAL_WAKE_LOCK,"Command","BaseWSService");
		    	mWakeLock.acquire2();
		    	lockCounter++;
		}
	}
	/**
	 * Static, so one lock is shared by every instance; guarded by the class lock of the
	 * synchronized static methods.
	 */
	static TraceableWakeLock mWakeLock;
	protected abstract void handleRequest(Intent intent);
	
	protected static ConcurrentLinkedQueue<Command> mExecuteCommandQueue = 
        new ConcurrentLinkedQueue<Command>();
	protected static ConcurrentLinkedQueue<ServerInterface> mSendCommandToServerSIQueue = 
			new ConcurrentLinkedQueue<ServerInterface>();
	
	/**
	 * Raised once per new lock acquired and lowered once per release call made while a lock is
	 * held.
	 */
	static int lockCounter = 0;
	
    /**
     * Adds command to execute.
     *
     * @param cmd the command
     */
    public static  void addCommandToExecute(Command cmd){
        mExecuteCommandQueue.add(cmd);
    }

    /**
     * Adds commands to execute.
     *
     * @param cmd the commands
     */
    public static  void addCommandsToExecute(Command[] cmd){
    	
    	// A null array or null entries are skipped rather than queued.
    	if(cmd != null){
	    	for( final Command cmdToAdd : cmd )
	    	{
	    		if( cmdToAdd != null )
	    		{
	    			mExecuteCommandQueue.add(cmdToAdd);
	    		}
	    	}
    	}
    }
    /**
     * Add ServerInterface objects that needs to be sent to server
     * Server interface object is used to send data to server from command service.
     *
     * @param ob the server interface to queue
     */
    public static  void registerServerInterfaceObject(ServerInterface ob){
        mSendCommandToServerSIQueue.add(ob);
    }

    /**
     * Method used to release the wake lock.
     */
    public static synchronized void releaseWakeLock() {
    	Log2.debug(TAG, "Releasing wake lock");
    		// With no lock held, nothing is released and the counter is left unchanged.
    		if(mWakeLock == null || !mWakeLock.isHeld()) {
    			return;
    		}
    		Log2.debug(TAG, "Released wake lock");
        		lockCounter--;
        		// The lock is released only when the counter reaches zero; a negative counter is
        		// just logged.
        		if(lockCounter == 0)
        			mWakeLock.release();
        		else if (lockCounter < 0 )
        			if (Log2.isLoggable(TAG, Log.ERROR)) {
        				Log2.error(TAG, "lockCounter is negative !!!! lockCounter = " + lockCounter, new Exception());
        			}
    }
    
	@Override
	public void onStart(final Intent intent, final int startId) {
		// The platform passes a null intent when it restarts the service, and there is then
		// nothing to handle.
		if (intent == null) {
			return;
		}

		if (Log2.isLoggable (TAG, 3)) {
			Log2.debug(TAG, "Handling request " + intent.getAction());
		}
		TraceableWakeLock tmpWakeLock = null;
		try {
			// A temporary partial wake lock keeps the CPU awake while handleRequest runs. The
			// finally block releases it even if handleRequest throws.
			tmpWakeLock = new TraceableWakeLock(this, PowerManager.PARTIAL_WAKE_LOCK,"Command","Initial BaseService");
			Log2.debug(TAG, "Acquire onStart wakelock");
			// must acquire the lock here on the wakelock for the duration.
			tmpWakeLock.acquire2();
			// While this flag is set, an operationEnded on another thread cannot stop the service
			// before the request has counted its work.
			synchronized (syncObject) {
				mbNewServiceReq = true;
			}

			handleRequest(intent);
			synchronized (syncObject) {
				mbNewServiceReq = false;
			}
			// If the request counted no operation, the service stops here.
			checkForStopConditionAndStop(TAG);
		} finally {
			if(tmpWakeLock != null && tmpWakeLock.isHeld()) {
				tmpWakeLock.release();
			}
			Log2.debug(TAG, "Release onStart wakelock");
		}
	}
	
	Object syncObject = new Object();
    private int nOperationCount = 0;
    protected volatile boolean mbNewServiceReq = false;

	/**
	 * Method that is used to identify whether a stop condition has been reached.
	 * When all operations have ended and no new request is pending, stopSelf is called on the Service
	 */
	protected void checkForStopConditionAndStop(String comp) {
		synchronized (syncObject) {
			if( nOperationCount == 0){
				if(mbNewServiceReq == false) {
					Log2.debug(comp, "Stopping Service after all Operations ended");
					// stopSelf without a start id stops the service regardless of later start
					// requests.
					stopSelf();
				}else{
					Log2.debug(comp, "NOT STOPPING SERVICE. New service Operation req has come in!");
				}
			}
		}
	}
	
    /**
     * Operation started.
     *
     * @param comp Component name
     * @param operation the operation
     */
    @Override
    public void operationStart(String comp, String operation) {
    	operationStart(comp, operation, 1);
    }

    /**
     * Operation ended.
     *
	 * @param comp Component name
     * @param operation the operation
     */
    @Override
    public void operationEnded(String comp, String operation) {
    	synchronized (syncObject) {

            // Each end must match one counted start. An extra end drives the count below zero,
            // which is only logged, and the service then never stops here.
            nOperationCount--;

            if (Log2.isLoggable(TAG, Log.DEBUG)) {
                Log2.debug(comp, "Ending Operation " + operation + ". Remaining Operations = " + nOperationCount);

                if(nOperationCount < 0) {
                	Log2.debug(comp, "nOperationCount = " + nOperationCount + "Something wrong !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );
                }

            }
        }

        checkForStopConditionAndStop(comp);
    }

    /**
     * Operation started.
     *
	 * @param comp the <b>String</b> component name
     * @param operation the operation
     * @param nOpCount the number of operations started
     */
    public void operationStart(String comp, String operation, int nOpCount) {
    	synchronized (syncObject) {
	        if( nOperationCount == 0){
	
	        }
	        nOperationCount += nOpCount;
	        if (Log2.isLoggable(TAG, Log.DEBUG)) {
	            Log2.debug(comp, "Starting Operations " + operation + " " + nOpCount + ". Total Operations = " + nOperationCount);
	        }
    	}
    }
}
