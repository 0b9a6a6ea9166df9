package com.lorberia.commad_parser;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.ixsarix.utils.QuaveVexIntents;
import com.lorberia.utils.WearableDataSender;

/**
 * Runs each incoming intent on its own worker thread, one at a time. It maps the
 * "wear_command_type" code to a command and dispatches it.
 */
public class WearCommandParser extends IntentService {

	private static final String LOG_TAG = WearCommandParser.class.getSimpleName();

	/**
	 * The wire codes accepted by fromCode differ from the constructor values. For example, code 4
	 * gives ARPSpoofingConnectedAlways (built with 3) and code 9 gives StartAlarm (built with 4).
	 * Only fromCode decides the mapping.
	 */
	public enum WearableCommand {

		None(-1),
		BatteryOptimization(0),
		ARPSpoofingConnectedOneTime(1),
		ARPSpoofingDisconnected(2),
		ARPSpoofingConnectedAlways(3),
		StartAlarm(4),
		StopAlarm(5),
		LockDevice(6),
		RequestSettingData(7); 

		int mCommand;
		int action;

		WearableCommand(int command) {
			mCommand = command;
		}

		private int getAction() {
			return action;
		}

		/**
		 * Codes not listed here (3, 5 to 8, 12 to 15, above 16, or the -1 default) give None.
		 * setAction stores the raw wire code on the shared constant; each constant has exactly one
		 * code, so the stored value is always that code.
		 */
		public static WearableCommand fromCode(int code) {
			switch (code) {
				case 0:
					WearableCommand.BatteryOptimization.setAction(code);
					return WearableCommand.BatteryOptimization;
				case 1:
					WearableCommand.ARPSpoofingConnectedOneTime.setAction(code);
					return WearableCommand.ARPSpoofingConnectedOneTime;
				case 2:
					WearableCommand.ARPSpoofingDisconnected.setAction(code);
					return WearableCommand.ARPSpoofingDisconnected;
				case 4:
					WearableCommand.ARPSpoofingConnectedAlways.setAction(code);
					return WearableCommand.ARPSpoofingConnectedAlways;
				case 9:
					WearableCommand.StartAlarm.setAction(code);
					return WearableCommand.StartAlarm;
				case 10:
					WearableCommand.StopAlarm.setAction(code);
					return WearableCommand.StopAlarm;
				case 11:
					WearableCommand.LockDevice.setAction(code);
					return WearableCommand.LockDevice;
				case 16:
					WearableCommand.RequestSettingData.setAction(code);
					return WearableCommand.RequestSettingData;
				default:
					return None;
			}
		}

		private void setAction(int action) {
			this.action = action;
		}
	}

	public WearCommandParser() {
		super(LOG_TAG);
	}

	private void sendBatteryExtendReport() {

		ReportManager2 reportManager2 = new ReportManagerDelegate(getApplicationContext());
		if (reportManager2.isAvailable2()) {
			Report report = ReportBuilder.create("event");

			report.putField("event", "wearable_low_battery_extend");
			report.putField("category", "Watch");
			report.putField("action", "Initiate Extend Battery");
			report.putField("feature", "Wearable");
			report.putField("trigger", "Low Battery");
			report.putField("interactive", "true");
			report.putField("userInitiated", "true");

			reportManager2.report2(report);
		}
	}


	private void handleCommand(WearableCommand wearableCommand) {
		// None has no case. onHandleIntent filters it out before this call.
		switch (wearableCommand) {
			case BatteryOptimization:
				if (Log2.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log2.debug(LOG_TAG , "Battery Optimization Called");
				}
				Intent intent = QuaveVexIntents.BATTERY_OPTIMIZER_SERVICE.createIntent(getApplicationContext());
				getApplicationContext().startService(intent);
				sendBatteryExtendReport();
				break;
			case ARPSpoofingConnectedOneTime:
			case ARPSpoofingDisconnected:
			case ARPSpoofingConnectedAlways:
				if (Log2.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log2.debug(LOG_TAG ,"ARP Spoofing Action = "+wearableCommand.getAction());
				}

				Intent arpSpoofingIntent = new Intent("com.mms.wear.arp_receiver");
				// Forwards the raw wire code (for example 4 for ARPSpoofingConnectedAlways), not
				// the constructor value.
				arpSpoofingIntent.putExtra("wear_command_type",wearableCommand.getAction());
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(arpSpoofingIntent);
				break;
			case StartAlarm:
			case StopAlarm:
			case LockDevice:
				Intent service = QuaveVexIntents.COMMAND_EXECUTION_SERVICE.createIntent(getApplicationContext());
				service.putExtra("wear_command_type",wearableCommand.getAction());
				getApplicationContext().startService(service);
				break;
			case RequestSettingData:
				WearableDataSender.getInstance().sendWatchSettings(getApplicationContext());
				break;
		}
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			// A missing extra defaults to -1, which maps to None and is ignored.
			WearableCommand wearableCommand = WearableCommand.fromCode(intent.getIntExtra("wear_command_type", -1));
			if (Log2.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log2.debug(LOG_TAG ,"Received command from wearable = " + wearableCommand.name());
			}
			if (!WearableCommand.None.equals(wearableCommand)) {
				handleCommand(wearableCommand);
			}
		}
	}
}
