/*
 * Lists the telephony queries a capability can answer. Five of them also come in a ForSlot form
 * taking a slot id; phone number and network type do not.
 */
package com.zenrivio.capability.telephony;

import com.zenrivio.capability.Capability;

public interface TelephonyCapability extends Capability {
	
	int getSimStateForSlot(int slotId);
	String getSubscriberIdForSlot(int slotId);
	int getSimState();
	int getSimCountForSlot(int slotId);
	String getSubscriberId();
	String getSerialNumberForSlot(int slotId);
	String getPhoneNumber();
	String getLine1NumberForSlot(int slotId);
	int getSimCount();
	String getSerialNumber();
	String getLine1Number();
	int getNetworkType();
}
