/*
 * Lets a reminder report that it is done or ask to be fired again after a delay.
 */
package com.zenrivio.schedule;

public interface ScheduleCallback {
	
	public abstract void complete();
	
	public abstract void postpone(long delay);
	
}
