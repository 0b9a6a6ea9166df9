package com.ixsarix.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.activation.C2dmRegistration;
import com.zenrivio.android.collect.TaskExecutor;
import com.zenrivio.android.diagnostics.TraceableRunnable;
import com.zenrivio.android.diagnostics.Tracer;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.CommandServiceBase;
import com.zenrivio.commands.Commands;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.utils.AlarmUtils;
import com.zenrivio.utils.JobSchedulerHelper;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.managers.RequestManager;
import com.ixsarix.managers.ServerResponseListener;
import com.ixsarix.core.services.WSCommandJobService;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.TimeUtils;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.QuaveVexJob;

/**
 * Builds one "UU" command and sends it to the server. Start and end are reported through whichever
 * listener the chosen constructor stored.
 */
public class UserUpdateTask extends TraceableRunnable {

	private StateManager settings = null;
	private ConfigManager configManager = null;
	private Context appContext;
	private CallbackListener legacyCallback;
	private OperationListener jobCallback;
	private JobParameters jobParams;

	/**
	 * Constructor for the job path. The stored JobParameters are handed back to the listener in
	 * operationEnded.
	 */
	public UserUpdateTask(StateManager settings, Context context, OperationListener callback, JobParameters params) {
		super("UR", "user_update");
		this.settings = settings;
		configManager = ConfigManager.getInstance(context.getApplicationContext());
		appContext = context.getApplicationContext();
		this.jobCallback = callback;
		jobParams = params;
	}

	/**
	 * Constructor for the alarm path. No job parameters are kept.
	 */
	public UserUpdateTask(StateManager settings, Context context, CallbackListener callback) {
		super("UR", "user_update");
		this.settings = settings;
		configManager = ConfigManager.getInstance(context.getApplicationContext());
		appContext = context.getApplicationContext();
		this.legacyCallback = callback;
	}

	/**
	 * Uses ELAPSED_REALTIME, so p_currentTime must come from SystemClock.elapsedRealtime().
	 * Setting again with the same PendingIntent replaces the earlier alarm.
	 */
	private static void scheduleAlarm(Context p_context, long p_currentTime, long p_waitTime) {
		PendingIntent piStartUserUpdateService = PendingIntent.getService(p_context,
				0, QuaveVexIntents.ACTION_USER_UPDATE.getIntent(p_context), PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) p_context.getSystemService(Context.ALARM_SERVICE);
		AlarmUtils
				.setAlarm(am, AlarmManager.ELAPSED_REALTIME, (p_currentTime + p_waitTime),
						piStartUserUpdateService);
	}

	public static void scheduleUpdate(Context context, boolean isRetry) {
		long currentTime = SystemClock.elapsedRealtime();
		if (Tracer.isLoggable("UserUpdateThread", Log.DEBUG))
			Tracer.d("UserUpdateThread", "Current elapsed time is " + currentTime);
		// The next attempt fires 15 s out. For example, an elapsed time of 100000 ms fires at
		// 115000 ms.
		long waitTime = 15000L;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Tracer.d("UserUpdateThread",
					"MMSCOMMAND ScheduleChe for " + QuaveVexJob.ACTION_USER_UPDATE.name() + QuaveVexJob.ACTION_USER_UPDATE.getId()
							+ "Scheduled at " + TimeUtils.formatTime(context, currentTime + waitTime + System.currentTimeMillis()));
			// Cancelling first leaves at most one pending job under this id. The job needs some
			// network to run.
			JobSchedulerHelper.cancelJob(context, QuaveVexJob.ACTION_USER_UPDATE.getId());
			JobSchedulerHelper.schedule(context, WSCommandJobService.class, QuaveVexJob.ACTION_USER_UPDATE.getId(),
					waitTime, true, false, JobInfo.NETWORK_TYPE_ANY);
		} else {
			scheduleAlarm(context, currentTime, waitTime);
		}
	}

	public void execute() {
		TaskExecutor.execute(this);
	}

	@Override
	public void run() {
		final RequestManager executer = new RequestManager(appContext, null, new ServerResponseListener() {

			@Override
			public boolean executeAfterServerResponds(Context context, String resultText,
			                 Command[] commands) {
				// A null array means no answer arrived, so another attempt is scheduled. An empty
				// array neither retries nor cancels.
				if (commands != null) {
					if (commands.length > 0 && commands[0] != null) {
						Command command = commands[0];
						// Only a first command named "uu", compared without case, is executed.
						if (command.getName().toLowerCase().equals("uu"))
							command.execute();
						// The update got an answer, so the pending retry is dropped
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							JobSchedulerHelper.cancelJob(context, QuaveVexJob.ACTION_USER_UPDATE.getId());
						} else {
							// The PendingIntent must be built as in scheduleAlarm (request code 0,
							// same intent) for cancel to match the pending alarm.
							PendingIntent piStartUserUpdateService
									= PendingIntent.getService(context, 0,
									QuaveVexIntents.ACTION_USER_UPDATE.getIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
							AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
							am.cancel(piStartUserUpdateService);
						}
					}
				} else {
					scheduleUpdate(appContext, true);
				}
				// The wake lock is released on every response path.
				CommandServiceBase.releaseWakeLock();
				return true;
			}
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			jobCallback.operationStart("UserUpdateThread", "UserUpdateCommandTask is starting .... ");
		} else {
			legacyCallback.operationStart("UserUpdateThread", "UserUpdateCommandTask is starting .... ");
		}
		Command command = CommandManager.getInstance(this.appContext).createCommand(Commands.UU.toString());
		RegPolicyManager rp = RegPolicyManager.getInstance(this.appContext);
		// Push registration is repeated until the token has been sent in a UU.
		if (!StateManager.getInstance(appContext).isC2dmTokenSentInUu()) {
			C2dmRegistration.register(appContext);
		}

		// Buddy and phone numbers are sent only before activation. Without buddies, "sb"=1 is sent
		// instead of "b".
		if (!rp.isActivated()) {
			String buddies = rp.getContactNumbers(true, false);
			Tracer.d("UserUpdateThread",
					"sendActivationToServer, sending UU");

			if (TextUtils.isEmpty(buddies)) {
				command.setKeyValue("sb", "1");
			} else {
				command.setKeyValue("b", buddies);
			}

			if (!TextUtils.isEmpty(rp.getPhoneNumber()) && configManager.isPhoneNumberSendEnabled()) {
				Tracer.d("UserUpdateThread",
						"Client sending phone number via UU command");
				command.setKeyValue("vm", rp.getPhoneNumber());
			}
		}

		String sim = CommonPhoneUtils.getSimSerialNumber(this.appContext);
		// A serial of two characters or fewer counts as missing. "nosim" is sent when activated or
		// when the SIM is absent; otherwise no "s" field is added.
		if (!TextUtils.isEmpty(sim) && sim.length() > 2)
			command.setKeyValue("s", sim);
		else if (rp.isActivated() || (!rp.isActivated() && CommonPhoneUtils.isSimAbsent(appContext)))
			command.setKeyValue("s", "nosim");
		// The PIN is sent only when it has exactly six characters. It is then stored again with
		// the flag set to true.
		if (!TextUtils.isEmpty(rp.getUserPin()) && rp.getUserPin().length() == 6) {
			command.setKeyValue("p", rp.getUserPin());
			rp.setPin(rp.getUserPin(), true);
		}
		if (Tracer.isLoggable("UserUpdateThread", Log.DEBUG))
			Tracer.d("UserUpdateThread", "User email: " + rp.getUserEmail());
		// Email and "fa"=1 are sent together, and only when the e-mail is verified.
		if (!TextUtils.isEmpty(rp.getUserEmail()) && rp.isEmailVerified()) {
			command.setKeyValue("e", rp.getUserEmail());
			command.setKeyValue("fa", "1");
		}
		settings.setSendForcedAuthSim(true);
		if (Tracer.isLoggable("UserUpdateThread", Log.DEBUG))
			Tracer.d("UserUpdateThread", "Sending UU command to server..." + command.toString());
		executer.sendCommand(command, false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			jobCallback.operationEnded("UserUpdateThread", "UU Command ended.", jobParams);
		} else
			legacyCallback.operationEnded("UserUpdateThread", "UU Command ended.");
	}
}
