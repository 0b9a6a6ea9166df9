package com.zenrivio.csp.internal.base.scheduler;

import com.zenrivio.csp.internal.base.BaseComponent;
import com.zenrivio.csp.internal.base.errorexception.ErrorDetails;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Base for work run by TaskScheduler. Subclasses supply status, frequency and module name, and the
 * module name keys the task's stored last run time.
 */
public abstract class ScheduledTask extends BaseComponent {
	protected ETaskType taskType;
	protected int attempts = 0;
	protected int pendingCount = 0;
	protected int failureCount = 0;
	
	/**
	 * Stays -1 until a retry delay is stored.
	 */
	long lastRunTime = -1;
	protected ErrorDetails errorInfo;
	
	/**
	 * Static, so a single lock serialises lastRunTime writes across all tasks. getLastRunTime
	 * reads without it.
	 */
	static ReentrantLock taskLock = new ReentrantLock(true);
	
	public ScheduledTask() {
		this.moduleName = "scheduletask = ";
		this.componentName = "scheduler";
	}
	
	/**
	 * Returning false stops counting: incrementCount then always reports 1 and decrementCount 0,
	 * so the first removeTask drops the task.
	 */
	public boolean tracksCount() {
		return true;
	}
	
	/**
	 * @return true if the task is time based, false if it runs when something else happens
	 */
	public boolean isTimeBased() {
		return true;
	}
	
	/**
	 * @return status of executing the task
	 */
	public abstract ETaskStatus getStatus();
	
	/**
	 * @return number of attempts to execute the task
	 */
	public int getAttempts() {
		return attempts;
	}	
	
	/**
	 * @return errorInfo set in case of failed task execution 
	 */
	public ErrorDetails getErrorInfo() {
		return errorInfo;
	}
	
	/**
	 * @param attempts number of attempts. To be used only by scheduler.
	 */
	public void setAttempts(int attempts) {
		this.attempts = attempts;
	}	
	
	/**
	 * @param errorInfo If the task execution fails then error info can be set to be used by scheduler.
	 */
	public void setErrorInfo(ErrorDetails errorInfo) {
		this.errorInfo = errorInfo;
	}
	
	/**
	 * @param lastRunTime the time value to store
	 */
	public void setLastRunTime(long lastRunTime) {
		
		try {
			taskLock.lock();
			this.lastRunTime = lastRunTime;
		} finally {
			taskLock.unlock();
		}
		
	}

	/** Defines how often is our subclass supposed to run
	 * @return time in seconds. If task is not time based
	 * then this value should always be less than 0 to indicate
	 * that it is not supposed to run based on time. 
	 * If time is 0, then it doesn't have waiting time i.e. needs to run.
	 */
	abstract public long getFrequency();
	
	/**
	 * @return type of the task.
	 */
	public ETaskType getTaskType() {
		return taskType;
	}
	
	/**
	 * @return name of the task, used as its key in the task store
	 */
	@Override
	abstract public String getModuleName();
	
	/**
	 * @return the stored last run time value
	 */
	public long getLastRunTime() {
		return lastRunTime;
	}
	
	/**
	 * As multiple module can register a scheduled task with scheduler
	 * for the same tasktype,
	 * @return number of modules that have registered a task of particular type
	 * this call returns value after incrementing it by 1
	 */
	public int incrementCount() {
		
		// The first registration is not counted, because addTask increments only on a duplicate.
		// Two registrations leave the count at 1.
		if(tracksCount())
			return ++pendingCount;
		
		return 1;
	}
	
	/**
	 * As multiple module can register a scheduled task with scheduler
	 * for the same tasktype,
	 * @return number of modules that have registered a task of particular type
	 * this call returns value after decrementing it by 1
	 */
	public int decrementCount() {
		
		// The count never goes below zero, and 0 is returned once nothing remains.
		if(tracksCount() && pendingCount > 0)
			return --pendingCount;
		
		return 0;
	}
}
