/*
 * Answers telephony queries over a collection of capabilities by delegating to the first element
 * that is an available TelephonyCapability. Every query returns 0 or null when the collection is
 * null or empty, or when no element qualifies. A slotId of -1 selects the capability's slot-less
 * method, and any other value is passed to its ForSlot counterpart. The one-argument overloads
 * call the two-argument forms with -1.
 */
package com.zenrivio.capability.telephony;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.capability.Capability;

import java.util.Collection;

public class DefaultTelephonyCapabilityStrategy
	implements TelephonyCapabilityStrategy {
	
	/**
	 * Both constructors ignore their arguments, so instances hold no state.
	 */
	public DefaultTelephonyCapabilityStrategy() {
	}
	
	public DefaultTelephonyCapabilityStrategy(Context context, AttributeSet attrs) {
		
	}
	
	/**
	 * An element qualifies only if it implements TelephonyCapability and reports itself available;
	 * unavailable ones are skipped rather than ending the search.
	 */
	private boolean isTelephonyCapability(Capability capability){
		if(capability instanceof TelephonyCapability){
			if(capability.isAvailable()){
				return true;
			}
		}
		
		return false;
	}

	@Override
	public int getSimState(Collection<Capability> capabilities, int slotId) {
		if(capabilities == null || capabilities.size() == 0){
			return 0;
		}
		
		// Only the first qualifying element is consulted; later ones are never queried, even if
		// the first returns 0 or null.
		for(Capability capability : capabilities){
			if(isTelephonyCapability(capability)){
				if (-1 == slotId) {
					return ((TelephonyCapability)capability).getSimState();
				}else{
					return ((TelephonyCapability)capability).getSimStateForSlot(slotId);
				}
			}
		}

		return 0;
	}

	@Override
	public boolean isAvailable(Collection<Capability> capabilities) {
		if(capabilities == null || capabilities.size() == 0){
			return false;
		}
		
		// True as soon as one element qualifies, so a single available telephony capability makes
		// the whole collection available.
		for(Capability capability : capabilities){
			if(isTelephonyCapability(capability)){
				return true;
			}
		}

		return false;
	}

	@Override
	public int getSlotState(Collection<Capability> capabilities) {
		// The slot state is simply the slot-less SIM state reached through the -1 path.
		return getSimState(capabilities, -1);
	}

	@Override
	public String getSubscriberId(Collection<Capability> capabilities, int slotId) {
		if(capabilities == null || capabilities.size() == 0){
			return null;
		}
		
		for(Capability capability : capabilities){
			// Non-qualifying elements are skipped with continue, which has the same effect as the
			// other loops: the first qualifying element decides the result.
			if(!isTelephonyCapability(capability)){
				continue;
			}
			
			if (-1 == slotId) {
				return ((TelephonyCapability)capability).getSubscriberId();
			}else{
				return ((TelephonyCapability)capability).getSubscriberIdForSlot(slotId);
			}
		}

		return null;
	}

	@Override
	public String getSubscriberId(Collection<Capability> capabilities) {
		return getSubscriberId(capabilities, -1);
	}

	@Override
	public int getSimCountForSlot(Collection<Capability> capabilities, int slotId) {
		if(capabilities == null || capabilities.size() == 0){
			return 0;
		}
		
		for(Capability capability : capabilities){
			if(isTelephonyCapability(capability)){
				if (-1 == slotId) {
					return ((TelephonyCapability)capability).getSimCount();
				}else{
					return ((TelephonyCapability)capability).getSimCountForSlot(slotId);
				}
			}
		}

		return 0;
	}

	@Override
	public String getPhoneNumber(Collection<Capability> capabilities) {
		if(capabilities == null || capabilities.size() == 0){
			return null;
		}
		
		// Phone number and network type take no slot, so they always use the capability's
		// slot-less method.
		for(Capability capability : capabilities){
			if(isTelephonyCapability(capability)){
				return ((TelephonyCapability)capability).getPhoneNumber();
			}
		}

		return null;
	}

	@Override
	public String getSerialNumber(Collection<Capability> capabilities, int slotId) {
		if(capabilities == null || capabilities.size() == 0){
			return null;
		}
		
		for(Capability capability : capabilities){
			if(isTelephonyCapability(capability)){
				if (-1 == slotId) {
					return ((TelephonyCapability)capability).getSerialNumber();
				}else{
					return ((TelephonyCapability)capability).getSerialNumberForSlot(slotId);
				}
			}
		}

		return null;
	}

	@Override
	public int getSimCount(Collection<Capability> capabilities) {
		return getSimCountForSlot(capabilities, -1);
	}

	@Override
	public String getLine1Number(Collection<Capability> capabilities, int slotId) {
		if(capabilities == null || capabilities.size() == 0){
			return null;
		}
		
		for(Capability capability : capabilities){
			if(isTelephonyCapability(capability)){
				if (-1 == slotId) {
					return ((TelephonyCapability)capability).getLine1Number();
				}else{
					return ((TelephonyCapability)capability).getLine1NumberForSlot(slotId);
				}
			}
		}

		return null;
	}

	@Override
	public String getSerialNumber(Collection<Capability> capabilities) {
		return getSerialNumber(capabilities, -1);
	}
	
	@Override
	public String getLine1Number(Collection<Capability> capabilities) {
		return getLine1Number(capabilities, -1);
	}

	@Override
	public int getNetworkType(Collection<Capability> capabilities) {
		if(capabilities == null || capabilities.size() == 0){
			return 0;
		}
		
		for(Capability capability : capabilities){
			if(isTelephonyCapability(capability)){
				return ((TelephonyCapability)capability).getNetworkType();
			}
		}

		return 0;
	}	
}
