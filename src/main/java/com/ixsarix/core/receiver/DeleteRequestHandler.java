package com.ixsarix.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenrivio.android.diagnostics.Tracer;
import com.ixsarix.sms.DeleteSmsTask;

public class DeleteRequestHandler extends BroadcastReceiver
{
	private static final String TAG = DeleteRequestHandler.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if( Tracer.isLoggable(TAG, Log.DEBUG))
		{
			Tracer.d(TAG,"Received broadcast...." + intent.getAction());
		}

        // Only the lockservice_delsms action triggers deletion.
        if (intent.getAction().compareTo("com.ixsarix.lockservice_delsms") == 0)
        {
            if( Tracer.isLoggable(TAG, Log.DEBUG))
            {
                Tracer.d(TAG,"Starting DeleteSMS thread for intent - " + intent.getAction());
            }
            (new DeleteSmsTask(context.getApplicationContext(), intent)).start() ;
        }
	}
}
