package com.zenrivio.commandService;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.command.Command;
import com.ixsarix.core.OperationListener;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Job-scheduler counterpart of CommandServiceBase. It counts running operations and finishes the
 * job once the count is back to zero.
 */
public abstract class CommandJobServiceBase extends JobService implements OperationListener {
	protected static final String TAG = CommandJobServiceBase.class.getSimpleName();

	/**
	 * Static queues shared by every instance; producers add from any thread while the service
	 * drains them.
	 */
	protected static ConcurrentLinkedQueue<Command> mExecuteCommandQueue = new ConcurrentLinkedQueue<Command>();
	protected static ConcurrentLinkedQueue<ServerInterface> mSendCommandToServerSIQueue = new ConcurrentLinkedQueue<ServerInterface>();
	/**
	 * Guards nOperationCount and the stop check so a start and an end cannot interleave.
	 */
	Object syncObject = new Object();
	private int nOperationCount = 0;
	protected volatile boolean mbNewServiceReq = false;

	protected abstract boolean handleRequest(JobParameters params);

	/**
	 * Adds command to execute.
	 *
	 * @param cmd the command
	 */
	public static  void addCommandToExecute(Command cmd) {
		mExecuteCommandQueue.add(cmd);
	}

	/**
	 * Add ServerInterface objects that needs to be sent to server
	 * Server interface object is used to send data to server from command service.
	 *
	 * @param ob the server interface to queue
	 */
	public static  void registerServerInterfaceObject(ServerInterface ob) {
		mSendCommandToServerSIQueue.add(ob);
	}



	@Override
	public boolean onStartJob(JobParameters params) {
		return handleRequest(params);
	}

	/**
	 * Method that is used to identify whether a stop condition has been reached.
	 * When all operations have ended and no new request is pending, the job is finished.
	 */
	protected void checkForStopConditionAndStop(String comp, JobParameters params) {
		// Finishes only when the count is exactly zero. A negative count from an unmatched end
		// never finishes the job here. jobFinished with false asks for no reschedule.
		synchronized (syncObject) {
			if (nOperationCount == 0) {
				if (mbNewServiceReq == false) {
					Log2.debug(comp, "Stopping Service after all Operations ended");
					jobFinished(params, false);
				}
				else {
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
	public void operationEnded(String comp, String operation, JobParameters params) {
		synchronized (syncObject) {
			// Each operationEnded must match one counted start.
			nOperationCount--;

			if (Log2.isLoggable(TAG, Log.DEBUG)) {
				Log2.debug(comp, "Ending Operation " + operation + ". Remaining Operations = " + nOperationCount);

				if(nOperationCount < 0) {
					Log2.debug(comp, "nOperationCount = " + nOperationCount + "Something wrong !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );
				}

			}
		}

		// The check takes the lock again, so it may see a start made by another thread in between.
		checkForStopConditionAndStop(comp, params);
	}

	/**
	 * Operation started.
	 *
	 * @param comp the  Component name
	 * @param operation the operation
	 * @param nOpCount the number of operations started
	 */
	public void operationStart(String comp, String operation, int nOpCount) {
		synchronized (syncObject) {
			// One call may count several operations, and each needs its own operationEnded.
			nOperationCount += nOpCount;

			if (Log2.isLoggable(TAG, Log.DEBUG)) {
				Log2.debug(comp, "Starting Operations " + operation + " " + nOpCount + ". Total Operations = " + nOperationCount);
			}
		}
	}
}
