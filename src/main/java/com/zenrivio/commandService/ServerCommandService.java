package com.zenrivio.commandService;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.diagnostics.TraceableRunnable;
import com.ixsarix.core.CallbackListener;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.NoSuchElementException;

/**
 * This service handles only those requests which involve sending command to server.
 */
public class ServerCommandService extends CommandServiceBase implements CallbackListener {


	@Override
	protected void handleRequest(Intent intent) {
		String strAction = intent.getAction();
		// The intent action picks the request; any other action is ignored.
		QuaveVexIntents intentToHandle = QuaveVexIntents.fromAction(strAction);

		switch(intentToHandle) {
			case SEND_CMDS_TO_SERVER : 
				final Context context = getApplicationContext();
				final CallbackListener listener = this;

				TaskExecutor.execute(new TraceableRunnable("Command", "launch send") {
					@Override 
					public void run() {
						// Drains every queued ServerInterface on a background task. Each item
						// counts as one operation before its send task starts, so the service is
						// not stopped while a send is outstanding.
						while (!mSendCommandToServerSIQueue.isEmpty()) {
							try {
								operationStart("ServerCommandService", "send cmds to server");
								new CommandSendTask(mSendCommandToServerSIQueue.remove(), context, listener).register();
							}
							catch (Exception e) {
								Log2.error("ServerCommandService", "Exception thrown in creating SendCommandToServerThread", e);
								// NoSuchElementException means the queue emptied between isEmpty
								// and remove, so the loop stops. Other failures skip to the next
								// item.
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
	}

    /**
	 * Binding is not supported.
	 * 
	 * @param intent Intent for binding service
	 * @return always null
	 * */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	


}
