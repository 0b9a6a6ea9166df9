/*
 * Entry points of the core module: each call takes the CspClient plus its inputs and returns an
 * ApiResponse at once, whose status and error carry the outcome.
 */
package com.zenrivio.csp.core;

import android.content.Intent;

import com.zenrivio.csp.common.interfaces.ApiResponse;
import com.zenrivio.csp.common.api.CspClient;

public interface CoreApi {

    ApiResponse onReceive2(CspClient client, EventType eventType, Intent intent, String jsonInput);

    ApiResponse getAppInfo2(CspClient client, String jsonInput);

    ApiResponse reportRawEvent2(CspClient client, String inputJSONHeaders, String rawData);

    ApiResponse setEnrollmentData2(CspClient client, String appName, String enrollmentData, boolean status);

    ApiResponse reportEvent2(CspClient client, String jsonInput);

    ApiResponse getTokens2(CspClient client, String jsonInput);
}
