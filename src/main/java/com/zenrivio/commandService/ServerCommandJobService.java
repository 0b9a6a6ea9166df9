package com.zenrivio.commandService;

import android.app.job.JobParameters;
import android.content.Context;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableRunnable;
import com.ixsarix.core.OperationListener;
import com.ixsarix.utils.QuaveVexJob;

import java.util.NoSuchElementException;

/**
 * This service handles only those requests which involve sending command to server.
 */
public class ServerCommandJobService extends CommandJobServiceBase {


	@Override
	protected boolean handleRequest(final JobParameters params) {
		// The job id picks the request; jobs other than SEND_CMDS_TO_SERVER are accepted and do
		// nothing.
		int jobId = params.getJobId();
		QuaveVexJob job = QuaveVexJob.fromId(jobId);

		switch (job) {
			case SEND_CMDS_TO_SERVER : 
				final Context context = getApplicationContext();
				final OperationListener listener = this;

				TaskExecutor.execute(new TraceableRunnable("Command", "launch send") {
					@Override 
					public void run() {
						// Drains every queued ServerInterface on a background task. Each item
						// counts as one operation, so the job is finished only after each send
						// task reports its end.
						while (!mSendCommandToServerSIQueue.isEmpty()) {
							try {
								operationStart(TAG, "send cmds to server");
								new CommandSendTask(mSendCommandToServerSIQueue.remove(), context, listener,params).register();
							}
							catch (Exception e) {
								Log2.error(TAG, "Exception thrown in creating SendCommandToServerThread", e);
								// NoSuchElementException means the queue emptied between isEmpty
								// and remove, so the loop stops. Other failures are logged and the
								// next item is tried.
								if(e instanceof NoSuchElementException)
									break;
							}
						}
					}
				});
				break;
	
			default:
				break;
		}
				
		// Returning true keeps the job running after this method returns. It ends through
		// jobFinished in checkForStopConditionAndStop.
		return true;
	}


	@Override
	public boolean onStopJob(JobParameters JobParameters) {
		// Returning false means a stopped job is not rescheduled.
		return false;
	}


}
