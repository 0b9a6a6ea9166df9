package com.zenrivio.csp.cdc.response;

import com.zenrivio.csp.common.api.response.BaseApiResponse;

/**
 * ListResult class provides callback capabilities based on the native
 * async handling within the csp framework.
 *
 */
public class ListResult extends BaseApiResponse {
	/**
     * Ctor - instance carrier to provide internal callback capabilities.
	 */
	public ListResult() {
	}
}
