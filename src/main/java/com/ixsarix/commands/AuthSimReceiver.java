/*
 * Sends a queued AuthSIM request once the device reports network connectivity.
 * CommandWrapper.sendAuthSim stores a ServerInterface and an OperationRelay here through the
 * setters and then registers this shared instance for connectivity broadcasts. The first broadcast
 * that does not report lost connectivity sends the request, unregisters the receiver, notifies the
 * relay and clears both fields, so later broadcasts do nothing.
 */
package com.ixsarix.commands;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.commandService.OperationRelay;
import com.zenrivio.commandService.ServerInterface;

class AuthSimReceiver extends BroadcastReceiver {

	OperationRelay listener;
	ServerInterface commandSender;

	private static Object syncLock = new Object();

	public void setListener(OperationRelay listener) {
		this.listener = listener;
	}

	public void setCommandSender(ServerInterface commandSender) {
		this.commandSender = commandSender;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		synchronized (syncLock) {
			// A broadcast without the EXTRA_NO_CONNECTIVITY extra reads as false, so it counts as
			// connected.
			boolean noConnectivity = intent.getBooleanExtra(
					ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			if (commandSender != null) {
				if (Log2.isLoggable("AuthSIMBroadcastReceiver", Log.DEBUG)) {
					Log2.debug("AuthSIMBroadcastReceiver",
							"Connectivity change. Connection available - "
									+ !noConnectivity);
				}
				if (!noConnectivity) {
					Log2.debug("AuthSIMBroadcastReceiver",
							"Connectivity established. Try to send auth sim now");
					if (commandSender != null)
						commandSender.sendWithDefaults();
					try {
						context.unregisterReceiver(CommandWrapper.authSimReceiver);
					} catch (Exception ex) {
						Log2.error("AuthSIMBroadcastReceiver",
								"Exception in unregistering auth sim", ex);
					}
					if (listener != null) {
						listener.operationEnded("AuthSIMBroadcastReceiver",
								"Send AUTH SIM");
						listener = null;
					}
					commandSender = null;
				}
			}
		}
	}
}
