package com.zenrivio.csp.cdc.response;

import com.zenrivio.csp.common.api.response.BaseApiResponse;

/**
 * PutResult class provides callback capabilities based on the native
 * async handling within the csp framework.
 *
 */
public class PutResult extends BaseApiResponse {
	/**
     * Ctor - instance carrier results.
	 */
	public PutResult() {
	}
}
