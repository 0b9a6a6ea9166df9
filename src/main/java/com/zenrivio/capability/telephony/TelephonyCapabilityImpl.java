/*
 * Acts as a container TelephonyCapability: an inflater hands it children, where
 * TelephonyCapability children are collected into a list and a TelephonyCapabilityStrategy child
 * replaces the current strategy. Every query passes that list to the strategy, so results depend
 * on the order in which children were added and on which strategy came last. Because the class is
 * itself a TelephonyCapability, one instance can be a child of another.
 */
package com.zenrivio.capability.telephony;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.android.inflater.Inflater;
import com.zenrivio.capability.Capability;

import java.util.LinkedList;
import java.util.List;

public class TelephonyCapabilityImpl implements Inflater.Container<Object>, TelephonyCapability {
	
	/**
	 * Insertion order matters, since the strategies answer from the first available element.
	 */
	private final List<Capability> capabilities = new LinkedList<Capability>();
	/**
	 * Starts as the default strategy so queries work before any strategy child arrives; the null
	 * checks below return 0 or null if it is ever null.
	 */
	private TelephonyCapabilityStrategy strategy = new DefaultTelephonyCapabilityStrategy();
	public TelephonyCapabilityImpl(Context context){
		// context is not used
	}
	
	public TelephonyCapabilityImpl(Context context, AttributeSet attrs){
		// context is not used
	}

	@Override
	public int getSimStateForSlot(int slotId) {
		return this.strategy != null ? this.strategy.getSimState(this.capabilities, slotId) : 0;
	}

	@Override
	public void addChild(java.lang.Object child) {
		// A child that is both a TelephonyCapability and a strategy is only added to the list.
		if(child instanceof TelephonyCapability){
			this.capabilities.add((Capability)child);
			if(Log2.isLoggable("TelephonyCapabilityImpl", Log.DEBUG)){
				Log2.debug("TelephonyCapabilityImpl", "addItem() " + child.getClass().getName());
			}
	    }else if(child instanceof TelephonyCapabilityStrategy){
	    	// A later strategy child replaces any earlier one.
	    	this.strategy = (TelephonyCapabilityStrategy)child;
	    	if(Log2.isLoggable("TelephonyCapabilityImpl", Log.DEBUG)){
	    		Log2.debug("TelephonyCapabilityImpl", "addItem() " + child.getClass().getName());
	    	}
	    }else{
	    	if(Log2.isLoggable("TelephonyCapabilityImpl", Log.WARN)){
	    		Log2.warn("TelephonyCapabilityImpl", "addItem() doens't support " + child.getClass().getName());
	    	}
	    }
	}

	@Override
	public boolean isAvailable() {
		// Availability is decided by the strategy; with the default one, it means at least one
		// child is an available TelephonyCapability.
		return this.strategy != null ? this.strategy.isAvailable(this.capabilities) : false;
	}

	@Override
	public void onFinishInflate() {
		// nothing
		
	}

	@Override
	public String getCapabilityName() {
		return "mfe:TelephonyCapability";
	}

	@Override
	public String getSubscriberIdForSlot(int slotId) {
		return this.strategy != null ? this.strategy.getSubscriberId(this.capabilities, slotId) : null;
	}

	@Override
	public int getSimState() {
		// getSimState maps to the strategy's getSlotState, not to its getSimState.
		return this.strategy != null ? this.strategy.getSlotState(this.capabilities) : 0;
	}

	@Override
	public int getSimCountForSlot(int slotId) {
		return this.strategy != null ? this.strategy.getSimCountForSlot(this.capabilities, slotId) : 0;
	}

	@Override
	public String getSubscriberId() {
		return this.strategy != null ? this.strategy.getSubscriberId(this.capabilities) : null;
	}

	@Override
	public String getSerialNumberForSlot(int slotId) {
		return this.strategy != null ? this.strategy.getSerialNumber(this.capabilities, slotId) : null;
	}

	@Override
	public String getPhoneNumber() {
		return this.strategy != null ? this.strategy.getPhoneNumber(this.capabilities) : null;
	}

	@Override
	public String getLine1NumberForSlot(int slotId) {
		return this.strategy != null ? this.strategy.getLine1Number(this.capabilities, slotId) : null;
	}

	@Override
	public int getSimCount() {
		return this.strategy != null ? this.strategy.getSimCount(this.capabilities) : 0;
	}

	@Override
	public String getSerialNumber() {
		return this.strategy != null ? this.strategy.getSerialNumber(this.capabilities) : null;
	}

	@Override
	public String getLine1Number() {
		return this.strategy != null ? this.strategy.getLine1Number(this.capabilities) : null;
	}

	@Override
	public int getNetworkType() {
		return this.strategy != null ? this.strategy.getNetworkType(this.capabilities) : 0;
	}
}
