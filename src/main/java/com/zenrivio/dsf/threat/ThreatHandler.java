package com.zenrivio.dsf.threat;

/**
 * A party that acts on threats; VsmThreatMgr.ThreatHandlerEntry registers one with its flags.
 */
public interface ThreatHandler {
}
