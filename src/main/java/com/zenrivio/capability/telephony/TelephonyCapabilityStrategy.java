/*
 * Defines the queries a telephony container delegates, each given the collection of capabilities
 * to search. Methods taking a slotId have slot-less overloads, and the default implementation
 * treats a slotId of -1 as the slot-less case.
 */
package com.zenrivio.capability.telephony;

import com.zenrivio.capability.Capability;
import com.zenrivio.capability.CapabilityStrategy;

import java.util.Collection;

public interface TelephonyCapabilityStrategy extends CapabilityStrategy {
	public int getSimState(Collection<Capability> capabilities, int slotId);
	/**
	 * Returns a SIM state for the collection as a whole, with no slot argument.
	 */
	public int getSlotState(Collection<Capability> capabilities);
	public String getSubscriberId(Collection<Capability> capabilities, int slotId);
	public int getSimCountForSlot(Collection<Capability> capabilities, int slotId);
	public String getSubscriberId(Collection<Capability> capabilities);
	public String getPhoneNumber(Collection<Capability> capabilities);
	public String getSerialNumber(Collection<Capability> capabilities, int slotId);
	public int getSimCount(Collection<Capability> capabilities);
	public String getLine1Number(Collection<Capability> capabilities, int slotId);
	public String getSerialNumber(Collection<Capability> capabilities);
	public String getLine1Number(Collection<Capability> capabilities);
	public int getNetworkType(Collection<Capability> capabilities);
}
