package com.zenrivio.vsmandroid;

import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.utils.RuntimeRepository;

/**
 * Carries a Threat across components as a RuntimeRepository stub: toStub stores the holder, and
 * fromStub reads it back and then removes the entry.
 */
public class ThreatHolder {
	public static ThreatHolder fromStub(RuntimeRepository.Stub stub) {
		ThreatHolder holder = RuntimeRepository.getDefault().get(stub, ThreatHolder.class);
		// Removing the entry after reading it limits a stub to one successful lookup.
		RuntimeRepository.getDefault().remove(stub, ThreatHolder.class);
		return holder;
	}
	
	private Threat threat;
	public ThreatHolder(Threat threat) {
		this.threat = threat;
	}
	
	public Threat getThreat() {
		return threat;
	}
	
	public RuntimeRepository.Stub toStub() {
		return RuntimeRepository.getDefault().add(this);
	}
}
