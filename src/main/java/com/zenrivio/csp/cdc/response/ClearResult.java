package com.zenrivio.csp.cdc.response;

import com.zenrivio.csp.common.api.response.BaseApiResponse;

/**
 * ClearResult class provides callback capabilities based on the native
 * async handling within the csp framework.
 *
 */
public class ClearResult extends BaseApiResponse {
	/**
     * Ctor - instance carrier to provide internal callback capabilities.
	 */
	public ClearResult() {
	}
}
