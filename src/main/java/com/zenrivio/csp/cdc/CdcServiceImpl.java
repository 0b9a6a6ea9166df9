package com.zenrivio.csp.cdc;

import com.zenrivio.csp.cdc.internal.cache.CdcObjectImpl;
import com.zenrivio.csp.cdc.response.ClearResult;
import com.zenrivio.csp.cdc.response.DataResponse;
import com.zenrivio.csp.cdc.response.ListResult;
import com.zenrivio.csp.cdc.response.PutResult;
import com.zenrivio.csp.cdc.response.StoreResult;
import com.zenrivio.csp.cdc.response.UpdateResult;
import com.zenrivio.csp.common.interfaces.ApiError;
import com.zenrivio.csp.common.interfaces.ApiResponse;
import com.zenrivio.csp.common.api.CspClient;

/**
 * CdcServiceImpl class provides top level cache operations for other applications to use.
 */
public class  CdcServiceImpl implements CdcService {
	 
	
	/**
	 * Returns the precondition error for this module, or null when the checks pass. A null client
	 * is not checked here and also yields null.
	 */
	private ApiError getSession(CspClient client){
		ApiError error = null;
		if(client != null) {
			error = client.checkPreconditions(CdcModule.instance);
		}
		return error;
	}
	
	
    /**
     * newListResult asynchronously lists entries for the given specifier.
     * 
     * @param client - CSP client.
	 * @param specifier - Filter specifier.
     * @return ListResult Carriage class providing containment for async callback results.
     */
	@Override
	public ApiResponse newListResult(CspClient client, String specifier) {
		// The result object is returned at once. On success the cache fills it later through the
		// async call; on failure it is filled here before returning.
		ListResult listResult = new ListResult();
		
		ApiError error =  getSession(client);
		// Only a null error starts the async operation; any error ends the call with a failed
		// result.
		if(null == error)
		{
			CdcObjectImpl.getInstance(client.getContext()).initializeAsync(specifier, listResult);
		}
		else
		{
			// The failed result is still flagged async, the same as results handed to the cache.
			listResult.setStatus(false);
			listResult.setError(error);
			listResult.setAsync(true);
		}
		return listResult;
	}
	
    /**
     * newGetResult  Provides the associated service data.
     * 
     * @param client - CSP client.
     * @param appID - Application identifier
	 * @param svcName - service name
     * @return DataResponse  
     */
	@Override
	public ApiResponse newGetResult(CspClient client, String appID, String svcName) {
		// Same pattern as newListResult: return at once, and the cache completes dataResponse
		// later on success.
		DataResponse dataResponse = new DataResponse();
		
		ApiError error =  getSession(client);
		if(null == error) {
			CdcObjectImpl.getInstance(client.getContext()).getDataAsync(appID, svcName, dataResponse);
		}
		else {
			dataResponse.setStatus(false);
			dataResponse.setError(error);
			dataResponse.setAsync(true);
		}
		return dataResponse;
	}
	
    /**
     * newPutResult  Subscribes the specified service for update processing.
     * 
     * @param client - CSP client.
     * @param appID - Application identifier 
     * @param svcName - service name
     * @param refreshInterval - refresh interval
     * 
     * @return PutResult
     */
	@Override
	public ApiResponse newPutResult(CspClient client, String appID, String svcName, String refreshInterval) {
		PutResult putResult = new PutResult();
		
		ApiError error =  getSession(client);
		if(null == error)
		{
			// refreshInterval is passed on as the caller's string, unparsed.
			CdcObjectImpl.getInstance(client.getContext()).subscribeAsync(appID, svcName, refreshInterval, putResult);
		}
		else
		{
			putResult.setStatus(false);
			putResult.setError(error);
			putResult.setAsync(true);
		}
		return putResult;
	}

    /**
     * newStoreResult  Stores data for the specified service. 
     * 
     * @param client - CSP client.
     * @param appID - Application identifier
     * @param svcName - service name
     * @param svcData - service data
     * @param action - action
     * @param ttl - time to live
     * @param opts - options
     * 
     * @return StoreResult
     */
	@Override
	public ApiResponse newStoreResult(CspClient client, String appID, String svcName, String svcData, String action, int ttl, String opts) {
		StoreResult storeResult = new StoreResult();
		
		ApiError error =  getSession(client);
		if(null == error)
		{
			// action, ttl and opts are passed through unchanged; this layer checks none of them.
			CdcObjectImpl.getInstance(client.getContext()).setDataAsync(appID, svcName, svcData, action, ttl, opts, storeResult);
		}
		else
		{
			storeResult.setStatus(false);
			storeResult.setError(error);
			storeResult.setAsync(true);
		}
		return storeResult;
	}
	
    /**
     * newUpdateResult  Unsubscribes the specified service.
     * 
     * @param client - CSP client.
     * @param appID - Application identifier
     * @param svcName - service name
     * 
     * @return UpdateResult
     */
	@Override
	public ApiResponse newUpdateResult(CspClient client, String appID, String svcName) {
		UpdateResult updateResult = new UpdateResult();
		
		ApiError error =  getSession(client);
		if(null == error)
		{
			// On success, updateResult is completed later by the cache, as in the other methods.
			CdcObjectImpl.getInstance(client.getContext()).unsubscribeAsync(appID, svcName, updateResult);
		}
		else
		{
			updateResult.setStatus(false);
			updateResult.setError(error);
			updateResult.setAsync(true);
		}
		return updateResult;
	}
	
    /**
     * newClearResult  Resets the ttl of the specified service.   
     * 
     * @param client - CSP client.
     * @param appID - Application identifier
     * @param specifier - service identifier
     * 
     * @return ClearResult
     */
	@Override
	public ApiResponse newClearResult(CspClient client, String appID, String specifier) {
		ClearResult clearResult = new ClearResult();
		
		ApiError error =  getSession(client);
		if(null == error)
		{
			// specifier is passed as the service name argument of resetTtlAsync.
			CdcObjectImpl.getInstance(client.getContext()).resetTtlAsync(appID, specifier, clearResult);
		}
		else
		{
			clearResult.setStatus(false);
			clearResult.setError(error);
			clearResult.setAsync(true);
		}
		return clearResult;
	}
}
