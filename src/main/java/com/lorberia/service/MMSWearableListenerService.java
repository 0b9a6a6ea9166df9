/*
 * Receives Wear data-layer callbacks on the phone and turns them into app state, broadcasts and
 * user alerts. Peer connect and disconnect events update StateManager and broadcast a connectivity
 * change. When the disconnect feature config is on, they also send registered listeners a JSON
 * payload and schedule a throttled MSG_CONNECT or MSG_DISCONNECT on the handler, first removing
 * any pending message of the opposite kind. Incoming messages are routed to WearCommandParser by
 * the numeric last segment of their path. Data items whose action is 14 are re-broadcast as
 * battery information.
 */
package com.lorberia.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;
import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.config.PreferenceUtils;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ConfigManager.Configuration;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.TimeUtils;
import com.lorberia.commad_parser.WearCommandParser;
import com.lorberia.service.WearableListenerRegistry.EventListener;
import com.lorberia.utils.WearableDataSender;

import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MMSWearableListenerService extends WearableListenerService {

	private static final String TAG = MMSWearableListenerService.class
			.getSimpleName();
	/**
	 * Default delay; each peer event overwrites it from config, clamped at zero.
	 */
	private int throttleMillis = 5000;
	/**
	 * Refilled from the registry on each notifyListeners call.
	 */
	private ArrayList<EventListener> listeners;
	private final int MSG_DISCONNECT = 1;
	private final int MSG_CONNECT = 2;
	private final int NOTIFICATION_ID = 100;
	/**
	 * Created without a looper, so it runs on the thread that constructs the service. Delayed
	 * messages show or cancel the disconnect alert once the throttle delay has passed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_DISCONNECT) {
				showDisconnectNotification();
			} else if (msg.what == MSG_CONNECT) {
				cancelDisconnectNotification();
			}
			super.handleMessage(msg);
		}
	};

	public MMSWearableListenerService() {
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "Wearable communication service constructor");
		}
		if (listeners != null && !listeners.isEmpty()) {
			listeners.clear();
		}
	}

	/**
	 * Builds a one-element array holding a single object; "st" carries the state string the
	 * callers pass, "1" for connect and "0" for disconnect. If a put fails, the error is logged
	 * and the array is still returned with a partly filled object.
	 */
	public static JSONArray createEventPayload(String watchName,
			String watchId, String connState) {
		JSONArray jsonArray = new JSONArray();
		JSONObject json = new JSONObject();
		try {
			json.put("nm", watchName);
			json.put("id", watchId);
			json.put("loc", "");
			json.put("st", connState);
			long dt = System.currentTimeMillis();
			// The offset is for that instant, including daylight saving. For example, dt =
			// 1,000,000,000 ms at UTC+5:30 gives 1,000,000 + 19,800 = 1,019,800 seconds.
			long offset = TimeZone.getDefault().getOffset(dt) / 1000;
			// local time in seconds
			json.put("dt", String.valueOf((dt / 1000) + offset));
		} catch (JSONException je) {
			Log2.error(TAG, "JSONException while trying to populate data" + je);
		}
		Log2.info(TAG, "json for wearables  populated ");
		jsonArray.put(json);

		return jsonArray;
	}

	/**
	 * Uses the same id as showDisconnectNotification, so this removes exactly that alert.
	 */
	private void cancelDisconnectNotification() {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTIFICATION_ID);
	}

	/**
	 * Does nothing for unregistered users. Each listener gets its own freshly built payload, so
	 * their "dt" values can differ.
	 */
	private void notifyListeners(String watchName, String watchId,
			String connState) {
		if (!isUserRegistered()) {
			return;
		}
		listeners = WearableListenerRegistry.getInstance(
				getApplicationContext()).getListeners();
		if (!listeners.isEmpty()) {
			for (EventListener listener : listeners) {
				listener.onPayload(createEventPayload(watchName, watchId,
						connState));
			}
		}
	}

    /**
     * Runs from the handler after the throttle delay. The four StateManager flags act
     * independently: lock or sound starts the command execution service, vibrate buzzes for 500
     * ms, and notify posts the alert.
     */
    private void showDisconnectNotification() {
        StateManager sm = StateManager.getInstance(this);
        boolean lockdevice = sm.isWearLockDeviceEnabled();
        boolean sound = sm.isWearSoundEnabled();
        boolean vibrate = sm.isWearVibrateDeviceEnabled();
        boolean notify = sm.isWearNotifyDeviceEnabled();

        if (lockdevice || sound) {
            Intent disconnectServiceIntent = QuaveVexIntents.COMMAND_EXECUTION_SERVICE
                    .createIntent(getApplicationContext());
            getApplicationContext().startService(disconnectServiceIntent);
        }
        if (vibrate) {
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE))
                    .vibrate(500L);
       }

        if (notify) {
            String time = TimeUtils.formatTime(getApplicationContext(), System.currentTimeMillis());
            String contentTitle = getString(R.string.ws_wear_disconnect_notification_title);
            String contentText = StringFormatter.format(getString(R.string.ws_wear_disconnect_notification_content_time), new String[]{time});
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.action_bar_watch_icon);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
                    .setSmallIcon(R.drawable.action_bar_app_icon_white)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setWhen(0L)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                    .setLargeIcon(icon);

            // Only registered users get a tap action that opens the main screen; otherwise the
            // notification has no content intent.
            if (isUserRegistered()) {
                Intent notificationIntent = new Intent("mcafee.intent.action.main.iot");
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent contentIntent = PendingIntent
                        .getActivity(getApplicationContext(), 0, notificationIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(contentIntent);
            }

            Notification notification = notificationBuilder.build();
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(NOTIFICATION_ID, notification);

            // The report is sent each time the alert is posted, and only if reporting is
            // available.
            ReportManager2 reportManager = new ReportManagerDelegate(getApplicationContext());
            if (reportManager.isAvailable2()) {
                Report report = ReportBuilder.create("event");
                report.putField("event", "wearable_disconnection_notification_selected");
                report.putField("category", "Watch");
                report.putField("action", "Disconnect Notification Selected");
                report.putField("feature", "Wearable");
                report.putField("interactive", "true");
                report.putField("userInitiated", "true");
                reportManager.report2(report);
            }
        }
    }

	/**
	 * Pushes the current watch settings to the wearable; called on each accepted connect while the
	 * disconnect feature is on.
	 */
	private void initWearableUtils() {
		WearableDataSender.getInstance().sendWatchSettings(this);
	}

	/**
	 * The path's last segment must parse as a non-negative int, e.g. "/cmd/7" starts
	 * WearCommandParser with 7. A missing segment makes parseInt receive null, which throws
	 * NumberFormatException, so messageType stays -1 and nothing starts.
	 */
	@Override
	public void onMessageReceived(MessageEvent messageEvent) {
		if (messageEvent == null) {
			return;
		}
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "onMessageReceived called " + messageEvent.getPath());
		}
		Uri path = Uri.parse(messageEvent.getPath());
		int messageType = -1;
		if (path != null) {
			try {
				messageType = Integer.parseInt(path.getLastPathSegment());
			} catch (NumberFormatException ne) {
				if (Log2.isLoggable(TAG, Log.ERROR)) {
					Log2.error(TAG, "Cannot parse message path from wearable "
							+ ne);
				}
			}
		}

		if (messageType > -1) {

			Intent commandServiceIntent = new Intent(getApplicationContext(),
					WearCommandParser.class);

			commandServiceIntent.putExtra("wear_command_type", messageType);
			startService(commandServiceIntent);
		}
	}

	/**
	 * Reads the preference twice, once for the log line and once for the result.
	 */
	private boolean isUserRegistered() {
		Log2.debug(TAG, " ---------------------- user registered ? ----------" 
				+PreferenceUtils.getBoolean(
				getApplicationContext(), "user_registered"));
		return PreferenceUtils
		        .getBoolean(getApplicationContext(), "user_registered");
	}

	/**
	 * Only items whose action is 14 are handled; their "battery_info" string is forwarded under
	 * "batteryLife", and all other actions are ignored.
	 */
	@Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        super.onDataChanged(dataEvents);
        for (DataEvent event : dataEvents) {
            final DataMapItem dataItem = DataMapItem.fromDataItem(event.getDataItem());
                if (dataItem.getDataMap().getInt("action") == 14) {
                    String batteryInfo = dataItem.getDataMap().getString("battery_info");
                    final Intent batteryIntent = new Intent("com.zenrivio.wear.Battery.Life");
                    batteryIntent.putExtra("batteryLife",batteryInfo);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(batteryIntent); 
                }              
        }
    }
	
	
	/**
	 * Ignores nodes with no id, the "cloud" node and nodes that are not nearby. It then records
	 * the watch and broadcasts the change. With the feature on, removing a pending MSG_DISCONNECT
	 * means that a disconnect at t=0 followed by a reconnect at t=3000, with a 5000 ms throttle,
	 * raises no alert. The MSG_CONNECT posted for t=8000 then cancels any alert already shown.
	 */
	@Override
	public void onPeerConnected(Node peer) {
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "Wearable Connected = " + peer.getDisplayName() + " peer id = "
					+ peer.getId() + " isNearBy = " + peer.isNearby());
		}

		// ignore nodes without an id, the cloud node and nodes that are not nearby
		if (TextUtils.isEmpty(peer.getId())
				|| peer.getId().equalsIgnoreCase("cloud")
				|| !peer.isNearby()) {
			return;
		}
		StateManager sm = StateManager.getInstance(this);
		sm.setWatchConnection(true);
		sm.setWatchConnectionOnce(true);
		sm.setIotName(peer.getDisplayName(), peer.getId());
		sm.setIotId(peer.getId());
		Intent connectionBroadcastIntent = new Intent(
				"com.zenrivio.wear.Connectivity_Changed");
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(connectionBroadcastIntent);
		ConfigManager cm = ConfigManager.getInstance(this);
		if (cm.getBooleanConfig(Configuration.WATCH_MANAGER_DISCONNECT)) {
			notifyListeners(peer.getDisplayName(), peer.getId(), "1");
			initWearableUtils();
			if(handler.hasMessages(MSG_DISCONNECT))
			{
				if (Log2.isLoggable(TAG, Log.DEBUG)) {
				Log2.debug(TAG, "Removing disconnect messages");
				}
				handler.removeMessages(MSG_DISCONNECT);
			}
			if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "Send Connect Event");
			}
			throttleMillis = cm.getIntegerConfig(Configuration.WATCH_MANAGER_THROTTLE_TIME_MILLI_SECS);
			// A negative configured delay would be passed on as is, so it is clamped to zero and
			// the message posts at once.
			if(throttleMillis<0 )throttleMillis=0;
			handler.sendEmptyMessageDelayed(MSG_CONNECT, throttleMillis);
		}
	}

	/**
	 * Unlike connect, this has no nearby check. It acts only when a connection is recorded and the
	 * peer id matches the stored id (ignoring case), so disconnects from other nodes leave the
	 * state alone.
	 */
	@Override
	public void onPeerDisconnected(Node peer) {
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "Wearable Disconnected peer = " + peer.getDisplayName()
					+ " peer id = " + peer.getId() + " isNearBy = " + peer.isNearby());
		}
		// ignore nodes without an id and the cloud node
		if (TextUtils.isEmpty(peer.getId())
				|| peer.getId().equalsIgnoreCase("cloud")) {
			return;
		}

		StateManager sm = StateManager.getInstance(this);
		if (!sm.isWatchConnection()) {
			return;
		}
		if (!peer.getId().equalsIgnoreCase(sm.getIotId())) {
			if (Log2.isLoggable(TAG, Log.DEBUG)) {
				Log2.debug(TAG, "sm.getConnectedWearableId() = " + sm.getIotId());
			}
			return;
		}
		sm.setWatchConnection(false);
		// Clears the previous disconnect location and stamps the disconnect time before the
		// broadcast, so receivers read the new values.
		sm.setIotDisconnectLoc("");
		sm.setIotDisconnectTime(System.currentTimeMillis());
		Intent connectionBroadcastIntent = new Intent(
				"com.zenrivio.wear.Connectivity_Changed");
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(connectionBroadcastIntent);
		ConfigManager cm = ConfigManager.getInstance(this);
		if (cm.getBooleanConfig(Configuration.WATCH_MANAGER_DISCONNECT)) {
			if(handler.hasMessages(MSG_CONNECT))
			{
				if (Log2.isLoggable(TAG, Log.DEBUG)) {
				Log2.debug(TAG, "Removing connect messages");
				}
				handler.removeMessages(MSG_CONNECT);
			}
			if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "Sending disconnect event");
			}
			throttleMillis = cm.getIntegerConfig(Configuration.WATCH_MANAGER_THROTTLE_TIME_MILLI_SECS);
			if(throttleMillis<0 )throttleMillis=0;
			// Listeners are notified right away with "0", while the user alert waits for the
			// throttle delay.
			handler.sendEmptyMessageDelayed(MSG_DISCONNECT, throttleMillis);
			notifyListeners(peer.getDisplayName(), peer.getId(), "0");
		}
	}

	@Override
	public void onCreate() {
		if (Log2.isLoggable(TAG, Log.DEBUG)) {
			Log2.debug(TAG, "Wearable communication service created");
		}
		super.onCreate();
	}
}
