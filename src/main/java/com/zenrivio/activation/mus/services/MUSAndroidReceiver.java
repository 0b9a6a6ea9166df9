/*
 * Starts the MUS endpoint-detail request when activation completes. Each broadcast's action is
 * mapped through QuaveVexIntents.fromAction, and only ACTIVATION_COMPLETE creates an
 * MUSEndPointDetailHdlr and calls execute, which in turn chains device registration; every other
 * action is ignored.
 */
package com.zenrivio.activation.mus.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.ixsarix.core.QuaveVexSystemIntentReceiver;
import com.ixsarix.utils.QuaveVexIntents;

public class MUSAndroidReceiver extends QuaveVexSystemIntentReceiver {
	private static String TAG = MUSAndroidReceiver.class.getSimpleName();

	@Override
	public void handleBroadcast(Context context, Intent intent) {
		if (Log2.isLoggable(TAG, Log.DEBUG)){
			Log.d(TAG, "handleBroadcast started");
		}
		String sAction = intent.getAction();
		switch(QuaveVexIntents.fromAction(sAction)) {
		case ACTIVATION_COMPLETE:
			if (Log2.isLoggable(TAG,Log.DEBUG)) {
				Log2.debug(TAG, "Activation completed starting get endpoint handler");
			}
			MUSEndPointDetailHdlr hdlr = new MUSEndPointDetailHdlr(context);
			hdlr.execute();
			break;
		default:
			break;
		}
		if (Log2.isLoggable(TAG, Log.DEBUG)){
			Log.d(TAG, "handleBroadcast end");
		}
		
	}

}
