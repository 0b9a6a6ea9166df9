package com.zenrivio.dsf.threat;

/**
 * A party told about threats; VsmThreatMgr.ThreatListener names it for the SDK.
 */
public interface ThreatObserver {
}
