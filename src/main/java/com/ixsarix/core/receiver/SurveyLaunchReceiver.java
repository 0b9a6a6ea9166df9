package com.ixsarix.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.diagnostics.Tracer;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.SurveyUtils;

public class SurveyLaunchReceiver extends BroadcastReceiver{

	private String tag=SurveyLaunchReceiver.class.getSimpleName();
	@Override
	public void onReceive(Context context, Intent intent) {
		SurveyUtils surveyUtils = new SurveyUtils(context);
		// A survey is requested only when all of these hold: the URL is set, the survey is
		// enabled, not completed, and eligible, none is pending, and the install channel is
		// eligible.
		if (!TextUtils.isEmpty(ConfigManager.getInstance(context).getSurveyUrl())
				&& surveyUtils.isSurveyEnabled()
				&& !surveyUtils.isSurveyCompleted()
        		) {
        	int InstallChannel = surveyUtils.getInstallChannel();

        	if(surveyUtils.isSurveyEligible()) {
				if (!surveyUtils.isSurveyPending() && surveyUtils.isChannelEligible(InstallChannel)) {
					if (Tracer.isLoggable(tag, Log.DEBUG))
						Tracer.d(tag, "Api call Before launching survey");
					surveyUtils.triggerSurvey(5);
				}
			}
        }
	}
}
