package com.zenrivio.csp.cdc.response;

import com.zenrivio.csp.common.api.response.BaseApiResponse;

/**
 * DataResponse - response object for an async data request; carries the result data.
 */
public class DataResponse extends BaseApiResponse {
	/**
	 * Internal Data.
	 */
	public String data;

	/**
     * Ctor - instance carrier of module state and data.
	 */
	public DataResponse() {
	}

    /**
     * Getter for internal data.
     * @return the provided data as part of an async callback.
     */
	public String getData() { 
		// Null until setData is called or the public field is assigned.
		return this.data;
	}

    /**
     * setter for internal data.
     * @param data - the provided data as part of an async callback.
     */
	public void setData(String data) { 
		// The field is public, so it can also be set without this setter.
		this.data = data;
	}
}
