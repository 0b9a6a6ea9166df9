/*
 * Runs registered scheduled tasks in turn on a single worker thread and wakes itself with an
 * AlarmManager broadcast when the next one is due. startScheduler restores persisted last run
 * times and queues executeNextTask, which under schedulerLock asks computeNextRunTime for the
 * earliest task, runs each task due now through executeTask and sets one alarm for the rest;
 * onAlarmIntent repeats this. Task list, run times, randomization maps, retry manager and executor
 * are static and built with the singleton. Failed runs get a delay from ExponentialRetryManager or
 * the policy, and policy plus service discovery can move overdue tasks to a random time.
 */
package com.zenrivio.csp.internal.base.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.csp.internal.base.BaseComponent;
import com.zenrivio.csp.internal.base.device.DataUtils2;
import com.zenrivio.csp.internal.base.device.DatabaseSetup;
import com.zenrivio.csp.internal.base.device.DeviceUtils;
import com.zenrivio.csp.internal.base.device.NetworkUtils;
import com.zenrivio.csp.internal.base.errorexception.CspErrorId;
import com.zenrivio.csp.internal.base.logging.AnalyticsLogger;
import com.zenrivio.csp.internal.base.logging.LogManager;
import com.zenrivio.csp.internal.base.policy.PolicyClient;
import com.zenrivio.csp.internal.base.policy.PolicyResult;
import com.zenrivio.csp.internal.base.policy.PolicyUtils;
import com.zenrivio.csp.internal.base.request.ServiceDiscoveryClient;
import com.zenrivio.csp.internal.base.request.ServiceInfo;
import com.zenrivio.csp.internal.constants.PolicyLookup;
import com.zenrivio.csp.internal.constants.ServerNames;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

public class TaskScheduler extends BaseComponent {
	/**
	 * Server name to task type, filled by registerServerTaskTypes; two servers map to
	 * POLICY_REFERSH_TASK and two to DA_UPLOAD_TASK.
	 */
	private static HashMap<String, ETaskType> serverTaskTypes;
	/**
	 * Per task type, whether discovery asked for randomization.
	 */
	private static HashMap<ETaskType,Boolean> taskRandomized;
	/**
	 * Due time in Unix seconds chosen by randomization, dropped once the task is selected.
	 */
	private static HashMap<ETaskType,Long> randomizedTimes;
	private static final String logTag = TaskScheduler.class.getSimpleName();
	private static final ReentrantLock schedulerLock = new ReentrantLock(true);
	private Context context;
	/**
	 * Default randomization window in hours from now, used when the policy range does not hold two
	 * values.
	 */
	private String minHour = "0";
	private String maxHour = "4";
	private static volatile TaskScheduler instance = null;
	/**
	 * Task picked by the last computeNextRunTime call, read by executeNextTask and by the alarm
	 * log line.
	 */
	private static ScheduledTask nextTask = null;
	private static ArrayList<ScheduledTask> tasks = null;
	/**
	 * Task module name to last run time in Unix seconds, mirrored in TaskStore.
	 */
	private static HashMap<String, Long> lastRunTimes = null;
	private static ExecutorService executor = null;
	private static ExponentialRetryManager retryManager = null;
	/**
	 * Cleared by executeTask when the network is down, so executeNextTask stops without setting an
	 * alarm.
	 */
	private static boolean networkAvailable = true;
	/**
	 * Randomization delay in seconds, converted from the policy's hours.
	 */
	private int randomizationDelay;
	private String randomRange;
	private boolean rnFlagEnabled = false;
	
	private TaskScheduler(Context context) {
		this.context = context;
		this.moduleName = "scheduleapi = ";
		this.componentName = "scheduler";
	}
	
	//Returns the instance of the service
	public static TaskScheduler getInstance(Context context){
		
		// The static collections and the one-thread executor are created only together with a new
		// instance; after stopScheduler sets instance to null, the next call builds all of them
		// again, including a fresh executor.
		if(instance == null) { // Single Checked (1st check)
			synchronized (TaskScheduler.class) {
				if(instance == null) { // Double checked (2nd check)
					instance = new TaskScheduler(context);
					tasks = new ArrayList<ScheduledTask>();
					lastRunTimes = new HashMap<String, Long>();
					executor = Executors.newFixedThreadPool(1);
					retryManager = new ExponentialRetryManager(context);
					serverTaskTypes = new HashMap<String, ETaskType>();
					taskRandomized = new HashMap<ETaskType, Boolean>();
					randomizedTimes = new HashMap<ETaskType, Long>();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Returns true when at least one discovered service registered in serverTaskTypes has
	 * randomize set to true or 1, ignoring case; services not registered are skipped, so
	 * registerServerTaskTypes must have run first.
	 */
	private boolean discoverCspServices(String appId){
		LogManager.info(logTag,"Attempting service discovery for CSP appId");
		ServiceDiscoveryClient sdClient = getServiceDiscoveryClient();
		ArrayList<ServiceInfo> slist = sdClient.getServerUrls(appId, "get");
		boolean cspDiscoverySuccessful = false;
		for(ServiceInfo info : slist) {
			// the discovery result may contain null entries
			if(info==null){
				LogManager.info(logTag, "Service Discovery Failed, possibly empty response");
				continue;
			}
			if(serverTaskTypes.containsKey(info.getServiceName())){
				ETaskType taskType = serverTaskTypes.get(info.getServiceName());
			
				if (info.getAdditionalParams().getRandomize() != null) {
					if (info.getAdditionalParams().getRandomize().equalsIgnoreCase("true") || info.getAdditionalParams().getRandomize().equalsIgnoreCase("1") ) {
						cspDiscoverySuccessful = true;
						taskRandomized.put(taskType, true);
					}
					else {
						// A value other than true or 1 writes false only when the type has no true
						// entry yet: absent or false gives false, true is kept. Since two servers
						// share POLICY_REFERSH_TASK, a true from either one wins whatever the
						// order.
						boolean flag =false;
						if(taskRandomized.containsKey(taskType))
							flag = taskRandomized.get(taskType);
						
						if(flag)
							flag = false;
						else
							flag = true;
						if(flag)
							taskRandomized.put(taskType, false);
					}
				}else
					taskRandomized.put(taskType, false);
				
				}
			}
		
		
		return cspDiscoverySuccessful;
	}
	
	/**
	 * Runs on every computeNextRunTime call. It returns false, leaving randomization off for that
	 * pass, when the policy cannot be read or randomization is disabled; otherwise the discovery
	 * result decides.
	 */
	private boolean loadRandomizationPolicy(){
		boolean cspDiscoveryDone = false;
		PolicyClient policyClient = createPolicyManager(getContext());
		policyClient.setParent(this);
		PolicyResult result = policyClient.getSerializedPolicy("YOUR_CSP_APP_ID", PolicyLookup.cacheThenDefault);
		
		if (result != null) {
			if(!result.getPolicy().getConfig().isRandomizationEnabled()){
				LogManager.info(logTag, "readRandomizationDataFromPolicyAndSD : Randomization is disabled");
				return cspDiscoveryDone;
			}
				
			// Hours to seconds, for example 2 hours gives 7200.
			randomizationDelay = result.getPolicy().getConfig().getRandomizationDelayHours() * 3600;
			randomRange = result.getPolicy().getConfig().getRandomizationRange();
			rnFlagEnabled = result.getPolicy().getConfig().isRnFlagEnabled();
			cspDiscoveryDone = discoverCspServices("YOUR_CSP_APP_ID");
		}else
			LogManager.debug(logTag,"Randomization will be disabled as we could not fetch policy for CSP appid");
		return cspDiscoveryDone;
	}
	
	public int getRandomizationDelay() {
		return randomizationDelay;
	}

	/**
	 * Times must be restored before the first pass so that tasks without a stored time start
	 * counting from now.
	 */
	public void startScheduler(Context context, Intent intent) {
		restoreLastRunTimes(context);
		executeNextTaskAsync(context, intent);
	}
	
	public void scheduleAlarm(Context context, Intent intent, long next) {
		
		// Seconds to milliseconds, so 300 becomes 300000, added to the wall clock for an
		// RTC_WAKEUP alarm. Request code 0 with FLAG_UPDATE_CURRENT keeps a single pending
		// broadcast that each call replaces.
		next = next * 1000;
		intent.setAction("com.zenrivio.csp.intent.action.SCHEDULER");
		PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		if(operation != null) {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC_WAKEUP,next+System.currentTimeMillis(), operation);
			// Only reached with nextTask set, since executeNextTask schedules only then.
			LogManager.info(logTag, "Scheduler will come back in "+ (next/1000) + " secondsfor next task "+nextTask.getModuleName());
		} 
	}
	public void executeTask(Context context, ScheduledTask task) {
		if(task == null)
			return;
		LogManager.info(logTag, "Launching task "+task.getModuleName());
		ETaskStatus status = task.getStatus();
		// A TaskRemove status only lowers the registration count through removeTask; no run time
		// is recorded for it.
		task.setAttempts(task.getAttempts() + 1);
		
		// remove the task, no need of anything more
		if(status == ETaskStatus.TaskRemove)
			removeTask(task.getTaskType());
		else {
			
			// skip the task while the network is unavailable
			if(!NetworkUtils.isNetworkAvailable(context)) {
				// Returning here records no run time, so the task stays due, and the cleared flag
				// makes executeNextTask stop without scheduling an alarm.
				networkAvailable = false;
				LogManager.error(logTag, "network not available, will not execute task" + task.getModuleName());
				return;
			}
			
			// Only these four outcomes save the current time, both in TaskStore and in the map
			// computeNextRunTime reads; any other status leaves the task due on the next pass.
			if(status == ETaskStatus.TaskSucceeded || status == ETaskStatus.TaskFailed
					|| status == ETaskStatus.TaskDBError || status == ETaskStatus.NetworkError) {
				
				long currentTime = DeviceUtils.getUnixTimeSeconds();
				String key = task.getModuleName();
				TaskStore ts = new TaskStore(context);
				ts.saveTask(key, currentTime);
				lastRunTimes.put(key, currentTime);
			}
			
			if(status == ETaskStatus.TaskSucceeded) {
				
				// A success resets the task's retry index, so its next failure starts at the first
				// interval.
				retryManager.initRetryPolicy(task);
				LogManager.info(logTag, "executed task "+task.getModuleName()+" successfully");
				
			}
			
			if(status == ETaskStatus.TaskFailed || status == ETaskStatus.NetworkError
					|| status == ETaskStatus.TaskDBError) {
				
				LogManager.info(logTag, "execution of task "+task.getModuleName()+ " failed");
				
				// When exponential retry does not apply, the policy's retry delay for the CSP app
				// id is written to the task instead.
				if(!retryManager.goForExponentialRetry(task.getErrorInfo(), task)) {
					
					long waitTime = PolicyUtils.getRetryDelay(context, "YOUR_CSP_APP_ID" ,
								this);
					LogManager.info(logTag, String.format("Delaying the execution of the task by %d minutes", waitTime));
					
					task.setLastRunTime(waitTime);
				}				
			}
		}
	}

	
	/**
	 * Only the first task of the type is touched, and it is dropped once decrementCount returns 0.
	 * The first registration leaves the count at 0 and each duplicate adds 1, so after three
	 * addTask calls the count is 2 and the second removeTask drops the task.
	 */
	public void removeTask(ETaskType taskType) {
		
		schedulerLock.lock();
		try {
			for(int i=0; i < tasks.size(); ++i) {
				
				if(taskType.matchesName(tasks.get(i).getTaskType().toString())) {
					
					if(tasks.get(i).decrementCount() == 0)
						tasks.remove(i);
					
					break;
				}
			}
		} finally {
			schedulerLock.unlock();
		}
	}	
	
	/**
	 * Registers a task with the scheduler. If a task of the same type is
	 * already registered, only that task's count is incremented.
	 * @param task the task which needs to run
	 */
	public void addTask(ScheduledTask task) {
		
		// A second task of a type already present is not stored; only the registered task's count
		// rises, and the new object is discarded.
		if(task != null) {
		
			schedulerLock.lock();
			try {
				boolean found = false;
				
				if(tasks != null) {
					for(int i=0; i< tasks.size(); ++i) {
						
						if(task.getTaskType().matchesName(tasks.get(i).getTaskType().toString())) {
							tasks.get(i).incrementCount();
							found = true;
							break;
						}
					}
				}
				
				// add only if same type of task is not added before.
				if (!found)
					tasks.add(task);
			} finally {
				schedulerLock.unlock();
			}
		}
	}	
	
	/**
	 * The finally block releases the lock on the early return too.
	 */
	public ScheduledTask getTask(ETaskType taskType) {
		schedulerLock.lock();
		try {
			for(int i=0; i < tasks.size(); ++i) {
				
				if(taskType.matchesName(tasks.get(i).getTaskType().toString())) {
					
					return tasks.get(i);
				}
			}
		} finally {
			schedulerLock.unlock();
		}
		
		return null;
	}
	
	public String getRandomRange() {
		return randomRange;
	}
	
	/**
	 * Replaces the in-memory map with the stored one, then gives each task lacking an entry, or
	 * stored as 0, the current time and saves it, so a new time-based task first runs one
	 * frequency after now.
	 */
	public void restoreLastRunTimes(Context context) {
		if(tasks != null) {
			// Set lastRan time for each task 
			TaskStore ts = new TaskStore(context);
			lastRunTimes = ts.loadTasks();
			
			long currentTime = DeviceUtils.getUnixTimeSeconds();
			for(ScheduledTask task : tasks) {
				String key = task.getModuleName();
				if(lastRunTimes.isEmpty() || (!lastRunTimes.containsKey(key)) || lastRunTimes.get(key) == 0) {
					lastRunTimes.put(key, currentTime);
					ts.saveTask(key,currentTime);
				}
			}

		}
	}
	
	/**
	 * The alarm is cancelled, tasks cleared and the executor shut down, which still lets an
	 * already queued pass run over the empty list; dropping instance makes the next getInstance
	 * build new static state.
	 */
	public void stopScheduler(Context context, Intent intent) {
		cancelAlarm(context,intent);
		clearTasks();
		if(executor != null && !executor.isShutdown())
			executor.shutdown();
		instance = null;
	}
	
	public Context getContext() {
		return context;
	}
	
	public PolicyClient createPolicyManager(Context context) {
		return new PolicyClient(context, true);		
	}
	
	/**
	 * An alarm arriving before the database is ready is dropped, and nothing here sets another
	 * one.
	 */
	public void onAlarmIntent(Context context, Intent intent) { 
        if(DatabaseSetup.ready)
        	executeNextTaskAsync(context, intent);
	}
	
	/**
	 * Returns the seconds until the earliest task and stores that task in nextTask, or 0 with
	 * nextTask null when none qualifies. A frequency of 0 ends the search at once, negative
	 * frequencies are skipped, and a time-based task without a last run entry is skipped too.
	 */
	public long computeNextRunTime() {
		
		if(tasks == null) {
			return 0;
		}
		
		Iterator<ScheduledTask> it = tasks.iterator();
		long earliestTimeInSeconds = 0;
		ScheduledTask taskToLaunch = null;
		// For each task, ask the task for its next execution time and find the minimum
		// execution time and the task corresponding to that execution time.
		boolean cspDiscoveryDone=false;
		boolean flag = false;
		ArrayList<String> list;
		
		cspDiscoveryDone = loadRandomizationPolicy();
		while(it.hasNext()){
			ScheduledTask task = it.next();
			long nextExecutionTimeInSeconds = task.getFrequency();
			
			if(nextExecutionTimeInSeconds < 0) {
				LogManager.info(logTag, "Ignoring task=" + task.getModuleName() + ", freq=" + nextExecutionTimeInSeconds);
				continue;
			}
			
			if(0 == nextExecutionTimeInSeconds) {
				earliestTimeInSeconds = 0;
				taskToLaunch = task;
				break;
			}
			else{
			
				// A stored randomized due time replaces the frequency: the seconds left until it,
				// or 0 once it has passed.
				if(cspDiscoveryDone && randomizedTimes.containsKey(task.getTaskType())){
					nextExecutionTimeInSeconds = randomizedTimes.get(task.getTaskType()) > DeviceUtils.getUnixTimeSeconds()?
							(randomizedTimes.get(task.getTaskType()) - DeviceUtils.getUnixTimeSeconds()):
							0;
					LogManager.info(logTag, "Randomized next execution time of "+task.getModuleName()+"is" + nextExecutionTimeInSeconds);
				}
				else if(task.isTimeBased()){
					String taskName = task.getModuleName();
					if(lastRunTimes.get(taskName) == null )
						continue;
					long lastRunTime = lastRunTimes.get(taskName);
					
					// a stored time of 0 leaves the task's frequency unchanged
					if(lastRunTime != 0) {
						if(cspDiscoveryDone && lastRunTime <= (DeviceUtils.getUnixTimeSeconds()-getRandomizationDelay())-nextExecutionTimeInSeconds){
							flag = false;
							if(taskRandomized.containsKey(task.getTaskType()))
									flag = taskRandomized.get(task.getTaskType());
							
					
							if(flag) {
								list = DataUtils2.stringToList(getRandomRange(), ",");
								if(list == null || (list.size()!=2)) {
									list = new ArrayList <String> ();
									list.add(minHour);
									list.add(maxHour);
									LogManager.info(logTag, "Randomization range obtained in policy is invalid, using default value " + list);
								}
								
								if(list != null && list.size() == 2)
								{
									// The range is hours from now. For 1,3 the window is 7200
									// seconds and the due time falls between now+3600 and
									// now+10800; the default 0,4 gives now up to now+14400.
									int time = (Integer.valueOf(list.get(1)) - Integer.valueOf(list.get(0)))*3600;
									long dueTime = (long) (DeviceUtils.getUnixTimeSeconds() + Math.random()*time + Integer.valueOf(list.get(0))*3600);
									randomizedTimes.put(task.getTaskType(), dueTime);
									String analyticsMsg = String.format("task name: %s, expected executon time was: %d, execution time post randomization is: %d, local system time: %s",task.getModuleName(),lastRunTime + nextExecutionTimeInSeconds,dueTime,DeviceUtils.getTimestampWithOffset());
									if(rnFlagEnabled)
										AnalyticsLogger.getInstance(context).logExceptionWithDetail(logTag,analyticsMsg, CspErrorId.RN_FLAG.getErrorId());
									else
										LogManager.error(logTag,analyticsMsg);
									// The task is left out of this selection; a later pass picks
									// it up through randomizedTimes.
									continue;
								}
							}
							else
								nextExecutionTimeInSeconds = 0;
						}else{
							// Elapsed time counts down the frequency: frequency 3600 with a last
							// run 1000 seconds ago leaves 2600; once past the frequency the task
							// is due at once.
							long diffInSeconds = DeviceUtils.getUnixTimeSeconds() - lastRunTime;
							if(diffInSeconds > nextExecutionTimeInSeconds)
								nextExecutionTimeInSeconds = 0;
							else
								nextExecutionTimeInSeconds -= diffInSeconds;
							LogManager.info(logTag, "For Task " + task.getModuleName()
									+ " the last execution time is " + lastRunTime
									+ "elapsed time is " + diffInSeconds
									+ " and the next execution time is "
									+ nextExecutionTimeInSeconds);
						}
					}
				}
			}
			// An earliest time of 0 here means none chosen yet, because choosing 0 ends the loop
			// just below.
			if(earliestTimeInSeconds == 0 || nextExecutionTimeInSeconds < earliestTimeInSeconds) {

				earliestTimeInSeconds = nextExecutionTimeInSeconds;
				taskToLaunch = task;
		

				LogManager.info(logTag, "For task " + task.getModuleName()
						+ " the earliest time is " + earliestTimeInSeconds);
			}
			
			// Just take this task, we cannot have anything earlier than this.
			if(earliestTimeInSeconds == 0)
				break;
		}
			
		this.nextTask = taskToLaunch;
		
		// The selected task's randomized due time serves this one selection only.
		if(this.nextTask != null)
			randomizedTimes.remove(nextTask.getTaskType());
		
		return earliestTimeInSeconds;
	}
	
	/**
	 * Without network nothing is queued and no alarm is set. The single-thread executor runs
	 * queued passes one at a time, and work is dropped once it is shut down.
	 */
	public void executeNextTaskAsync(final Context context, final Intent intent) {
		
		if(!NetworkUtils.isNetworkAvailable(context)) {
			LogManager.error(logTag, "ExecuteNextTaskAsync() fails, network not available");
			networkAvailable = false;
			return;
		}
		
		networkAvailable = true;
		
		Runnable r = new Runnable() { 
			public void run() {
				AnalyticsLogger.getInstance(context).setExcludedThreadId(Thread.currentThread().getId());
				executeNextTask(context, intent);
				AnalyticsLogger.getInstance(context).setExcludedThreadId(-1);
			}
		};
		
		if(executor!= null && !executor.isShutdown() && r != null) {
			executor.execute(r);
		}
		
	}
	
	/**
	 * Register server and corresponding task types here.
	 */
	public void registerServerTaskTypes() {
		// Only task types listed here can be randomized by discoverCspServices.
		serverTaskTypes.put(ServerNames.SERVER_BASIC_ENROLLMENT.toString(),ETaskType.ENROLLMENT_TASK);
		serverTaskTypes.put(ServerNames.SERVER_CONTEXT_ENROLLMENT.toString(),ETaskType.ENROLLMENT_DATA_UPLOAD_TASK);
		serverTaskTypes.put(ServerNames.SERVER_POLICY.toString(), ETaskType.POLICY_REFERSH_TASK);
		serverTaskTypes.put(ServerNames.SERVER_POLICY_ORCHESTRATION.toString(), ETaskType.POLICY_REFERSH_TASK);
		serverTaskTypes.put(ServerNames.SERVER_DATA_ANALYTICS.toString(), ETaskType.DA_UPLOAD_TASK);
		serverTaskTypes.put(ServerNames.SERVER_DATA_ANALYTICS_FLUME.toString(), ETaskType.DA_UPLOAD_TASK);
		
	}
	
	/**
	 * Should be called when an alarm goes off. Will extract the next task and
	 * launch it. All tasks whose time has come are launched one after another,
	 * then an alarm is set for the next pending task.
	 */
	public void executeNextTask(final Context context, final Intent intent) {
		
		schedulerLock.lock();
		try {
			
			// Each pass runs every task due now, recomputing after each run because executeTask's
			// recorded times change what comes next, and stops without an alarm when the network
			// is lost.
			long nextTaskExecutionTimeInSeconds = computeNextRunTime();

			LogManager.info(logTag, "Next task to run after " + nextTaskExecutionTimeInSeconds
					+ " seconds.");
			
			// Now unwind the whole stack
			while(nextTask != null && (nextTaskExecutionTimeInSeconds == 0)) {
				
				// Execute the task : This will eventually update lastRunTime in tasks.
				executeTask(context, nextTask);
				
				// this flag is used to silently return from execute task if there isn't network.
				if(!networkAvailable)
					return;
				
				// Setting null, it will compute new nextTask now.
				nextTask = null;
				// Get next the task to run now and its execution time.
				nextTaskExecutionTimeInSeconds = computeNextRunTime();
			}
			// One alarm is set for the remaining seconds; with no task selected none is set.
			if(nextTask != null && nextTaskExecutionTimeInSeconds > 0) {
				scheduleAlarm(context, intent, nextTaskExecutionTimeInSeconds);
			}
		} finally {
			schedulerLock.unlock();
		}
	}
	
	/**
	 * Matches the broadcast from scheduleAlarm through request code 0 and the same flags.
	 */
	public void cancelAlarm(Context context, Intent intent) {

	    PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
	            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	    
	    if(pi != null) {
	    	AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    	mgr.cancel(pi);
		}
		LogManager.info(logTag, "Scheduler cancelled");
	}
	
	public void clearTasks() {
		schedulerLock.lock();
		try {
			if(tasks != null)
				tasks.clear();
		} finally {
			schedulerLock.unlock();
		}
	}
	
	/**
	 * Builds a new client on each call, as createPolicyManager does for policy clients.
	 */
	public ServiceDiscoveryClient getServiceDiscoveryClient(){
		return new ServiceDiscoveryClient(context);
	}
}
