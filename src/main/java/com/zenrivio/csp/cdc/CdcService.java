package com.zenrivio.csp.cdc;

import com.zenrivio.csp.common.interfaces.ApiResponse;
import com.zenrivio.csp.common.api.CspClient;

/**
 * CDC service interface  
 */

public interface CdcService {
    /**
     * newListResult asynchronously lists entries for the given specifier.
     * 
	 * @param client - CSP client.
	 * @param key - Filter specifier.
     * @return ListResult Carriage class providing containment for async callback results.
     */
    ApiResponse newListResult(CspClient client, String key);
    /**
     * newGetResult  Provides the associated service data.
     * 
	 * @param client - CSP client.
     * @param key - Application identifier
     * @param specifier - service identifier.
     * @return DataResponse  
     */
    ApiResponse newGetResult(CspClient client, String key, String specifier);
    /**
     * newPutResult  Subscribes the specified service for update processing.
     * 
	 * @param client - CSP client.
     * @param key - Application identifier 
     * @param specifier - service identifier
     * @param refreshInterval - refresh interval
     * 
     * @return PutResult
     */
    ApiResponse newPutResult(CspClient client, String key, String specifier, String refreshInterval);
    /**
     * newStoreResult  Stores data for the specified service. 
     * 
	 * @param client - CSP client.
     * @param bundleid - Application identifier
     * @param specifier - service identifier
     * @param data - service data
     * @param opts - action
     * @param ttl - time to live
     * @param key - options
     * 
     * @return StoreResult
     */
    ApiResponse newStoreResult(CspClient client, String bundleid, String specifier, String data, String opts, int ttl, String key);
    /**
     * newUpdateResult  Unsubscribes the specified service.
     * 
	 * @param client - CSP client.
     * @param key - Application identifier
     * @param specifier - service identifier
     * @return UpdateResult
     */
    ApiResponse newUpdateResult(CspClient client, String key, String specifier);
    /**
     * newClearResult  Resets the ttl of the specified service.   
     * 
	 * @param client - CSP client.
     * @param key - Application identifier
     * @param specifier - service identifier
     * 
     * @return ClearResult
     */
    ApiResponse newClearResult(CspClient client, String key, String specifier);
}
