package com.zenrivio.android.wifi.result;

import com.zenrivio.android.wifi.credential.Credentials;

import java.util.List;

/**
 * Wi-Fi Result.
 * 
 * Contains the results of a scanned Wi-Fi access point.
 */
public interface WifiResult {


	/*
	 * Returns the Credential information for this Wi-Fi result.
	 * 
	 * @return credentials of this result.
	 */
	Credentials getScanResult();

	/**
	 * Returns the risks for this Wi-Fi result.
	 * 
	 * @return risks of this result
	 */

	List<WifiRisk> getRisks();
}
