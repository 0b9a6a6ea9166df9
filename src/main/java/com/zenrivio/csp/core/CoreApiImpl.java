/*
 * Implements each core call with one pattern: log the inputs, create the call's holder response,
 * validate the client, then either pass the inputs and the holder to the CoreClientImpl instance
 * for the client's context or fill the holder with a failure. Validation requires a non-null
 * client that is connected and was built with the core module added. The same holder is returned
 * on both paths, so the caller always gets the object that CoreClientImpl was given, or one
 * already carrying the validation error.
 */
package com.zenrivio.csp.core;

import android.content.Intent;

import com.zenrivio.csp.common.interfaces.ApiError;
import com.zenrivio.csp.common.interfaces.ApiResponse;
import com.zenrivio.csp.common.api.CspClient;
import com.zenrivio.csp.common.constants.CspErrorType;
import com.zenrivio.csp.core.client.CoreClientImpl;
import com.zenrivio.csp.core.model.ConfigHolder;
import com.zenrivio.csp.core.model.DataHolder;
import com.zenrivio.csp.core.model.PolicyHolder;
import com.zenrivio.csp.core.model.SecurityTokenHolder;
import com.zenrivio.csp.core.model.SessionInfo;
import com.zenrivio.csp.core.model.StatusHolder;
import com.zenrivio.csp.internal.base.errorexception.ErrorDetails;
import com.zenrivio.csp.internal.base.logging.LogManager;

public class CoreApiImpl implements CoreApi {
    private static final String TAG = CoreApiImpl.class.getSimpleName();

    /**
     * Returns null when the client may proceed; a null client yields a NETWORK-type ErrorDetails
     * with no message, and any other client defers to checkPreconditions and its INVALID_INPUT
     * messages.
     */
    private ApiError validateClient(CspClient client) {

        ApiError validReturn = null;
        if (client == null) {
            ErrorDetails errDetails = new ErrorDetails();
            errDetails.setErrorType(CspErrorType.NETWORK);
            validReturn = errDetails;
        } else {
            // hasModule matches by name, so this passes for any added module whose getName equals
            // the core module's.
            validReturn = client.checkPreconditions(CoreModule.module);
        }
        return validReturn;
    }

    @Override
	public ApiResponse onReceive2(CspClient client, EventType eventType, Intent intent, String jsonInput) {

        // eventType is dereferenced here before validation, so a null event type throws
        // NullPointerException instead of producing an error response.
        LogManager.debug(TAG, "API : onReceive() with event type = " + eventType.toString());
        PolicyHolder policy = new PolicyHolder();
        ApiError validReturn = validateClient(client);
        if (validReturn == null) {
            CoreClientImpl.getInstance(client.getContext()).onReceiveAsync(eventType, intent, jsonInput, policy);
        } else {
            // Failure path: the holder gets a false status and the validation error, and async is
            // set last; nothing is handed to CoreClientImpl.
            policy.setStatus(false);
            policy.setError(validReturn);
            policy.setAsync(true);
        }
        return policy;
    }

    @Override
	public ApiResponse getAppInfo2(CspClient client, String jsonInput) {

        LogManager.debug(TAG, "API : getAppInfo() with inputJSON = " + jsonInput);
        SessionInfo sessionInfo = new SessionInfo();
        ApiError validReturn = validateClient(client);
        if (validReturn == null) {
            CoreClientImpl.getInstance(client.getContext()).getAppInfo(jsonInput, sessionInfo);
        } else {
            sessionInfo.setStatus(false);
            sessionInfo.setError(validReturn);
            sessionInfo.setAsync(true);
        }
        return sessionInfo;
    }

    @Override
	public ApiResponse reportRawEvent2(CspClient client, String inputJSONHeaders, String rawData) {
        // Both the header JSON and the full raw payload go into the debug log.
        LogManager.debug(TAG, "API : reportRawEvent() with inputJSONHeaders  = " + inputJSONHeaders + " & rawData " + rawData);
        StatusHolder status = new StatusHolder();
        ApiError validReturn = validateClient(client);
        if (validReturn == null) {
            CoreClientImpl.getInstance(client.getContext()).reportRawEvent(inputJSONHeaders, rawData, status);
        } else {
            status.setStatus(false);
            status.setError(validReturn);
            status.setAsync(true);
        }
        return status;
    }

    @Override
	public ApiResponse setEnrollmentData2(CspClient client, String appName, String enrollmentData, boolean status) {

        LogManager.debug(TAG, "API : setEnrollmentData() with appId = " + appName + "and enrollmentData :" + enrollmentData);
        DataHolder data = new DataHolder();

        ApiError validReturn = validateClient(client);
        if (validReturn == null) {
            // The boolean status argument is forwarded unchanged; it is separate from the holder's
            // own status, which only the failure branch sets here.
            CoreClientImpl.getInstance(client.getContext()).setEnrollmentDataAsync(appName, enrollmentData, status, data);
        } else {
            data.setStatus(false);
            data.setError(validReturn);
            data.setAsync(true);
        }
        return data;
    }

    @Override
	public ApiResponse reportEvent2(CspClient client, String jsonInput) {
        LogManager.debug(TAG, "API : reportEvent() with inputJSON = " + jsonInput);
        // This call answers with a ConfigHolder, unlike reportRawEvent2, which uses a
        // StatusHolder.
        ConfigHolder configInfo = new ConfigHolder();
        ApiError validReturn = validateClient(client);
        if (validReturn == null) {
            CoreClientImpl.getInstance(client.getContext()).reportEvent(jsonInput, configInfo);
        } else {
            configInfo.setStatus(false);
            configInfo.setError(validReturn);
            configInfo.setAsync(true);
        }
        return configInfo;
    }

    @Override
	public ApiResponse getTokens2(CspClient client, String jsonInput) {
        LogManager.debug(TAG, "API : getTokens() with jsonInput = " + jsonInput);
        SecurityTokenHolder token = new SecurityTokenHolder();

        ApiError validReturn = validateClient(client);
        if (validReturn == null) {
            CoreClientImpl.getInstance(client.getContext()).getTokens(jsonInput, token);
        } else {
            token.setStatus(false);
            token.setError(validReturn);
            token.setAsync(true);
        }
        return token;
    }
}
