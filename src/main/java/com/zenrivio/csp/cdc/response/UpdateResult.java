package com.zenrivio.csp.cdc.response;

import com.zenrivio.csp.common.api.response.BaseApiResponse;

/**
 * UpdateResult class provides callback capabilities based on the native
 * async handling within the csp framework.
 *
 */
public class  UpdateResult extends BaseApiResponse {
	/**
     * Ctor - instance carrier.
	 */
	public UpdateResult() {
	}
}
