/*
 * Holds one lazily created shared boolean and notifies observers only when setFlag changes it,
 * because Observable skips notification unless setChanged ran; notification happens outside the
 * lock.
 */
package com.zenrivio.activation.fragments;

import java.util.Observable;

public class FlagObservable extends Observable {
	private static FlagObservable instance = null;
	
	private boolean flag = false; 
	
	public static synchronized FlagObservable getInstance() {
		if (instance == null) {
			instance = new FlagObservable();
		}
		return instance;
	}
	
	public void setFlag(boolean value) {
		synchronized (this) {
			if (value != flag) {
				flag = value; 
				setChanged();
			}
		}
		notifyObservers();
	}
	
	public synchronized boolean isFlag() {
		return flag;
	}
}
