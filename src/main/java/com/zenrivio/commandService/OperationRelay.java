package com.zenrivio.commandService;

import android.app.job.JobParameters;
import android.content.Context;
import android.os.Build;

import com.ixsarix.core.CallbackListener;

/**
 * Forwards operation start and end to the service that created it. The constructor used decides
 * which target is set.
 */
public class OperationRelay implements CallbackListener{
	CommandServiceBase serviceBase = null;
	CommandJobServiceBase jobService = null;

	JobParameters jobParameters = null;

	/**
	 * Both arguments are required. A null argument fails here instead of when an operation is
	 * later relayed.
	 */
	public OperationRelay(CommandJobServiceBase jService, JobParameters params) {
		if (jService == null || params == null) {
			throw new NullPointerException();
		}
		jobService = jService;
		jobParameters = params;
	}

	/**
	 * A null service fails here instead of when an operation is later relayed.
	 */
	public OperationRelay(CommandServiceBase serService) {
		if (serService == null) {
			throw new NullPointerException();
		}
		serviceBase = serService;
	}

	public Context getContext(){
		if( serviceBase != null){
			return serviceBase.getBaseContext();
		}
		if( jobService != null){
			return jobService.getBaseContext();
		}
		return null;
	}

	@Override
	public void operationEnded(String strName, String strOperation) {
		if (jobService != null) {
			// The job target is reached only on API 21 and above, where JobService exists.
			if (Build.VERSION.SDK_INT >= 21) {
				jobService.operationEnded(strName, strOperation, jobParameters);
			}
		}
		if(serviceBase != null){
			serviceBase.operationEnded(strName, strOperation);
		}
	}

	@Override
	public void operationStart(String strName, String strOperation) {
		if (jobService != null) {
			if (Build.VERSION.SDK_INT >= 21) {
				jobService.operationStart(strName, strOperation);
			}
		}
		if(serviceBase != null){
			serviceBase.operationStart(strName, strOperation);
		}
	}
}
