/*
 * Managed task that, when run, creates SurveyUtils with the application context and triggers
 * survey code 6. It ignores any server reply.
 */
package com.ixsarix.taskScheduler;

import android.content.Context;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.command.Command;
import com.ixsarix.utils.SurveyUtils;

public class TrafficUpdateTask extends ManagedTask {
	private static final String TAG = TrafficUpdateTask.class.getSimpleName();

	public TrafficUpdateTask(Context context) {
		super(context);
		// Stores the application context in the inherited context field, which execute passes to
		// SurveyUtils.
		this.context = context.getApplicationContext();
	}

	@Override
	public void execute() {
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "executing scheduler for Traffic Update");
		}
		SurveyUtils surveyConfig = new SurveyUtils(context);
        surveyConfig.triggerSurvey(6);
	}

	@Override
	public boolean executeAfterServerResponds(Context context,
			String szServerResp, Command[] commands) {
		// Returns false and does nothing with the reply or commands.
		return false;
	}

}
