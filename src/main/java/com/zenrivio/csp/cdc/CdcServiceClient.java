package com.zenrivio.csp.cdc;

import com.zenrivio.csp.common.api.CspClient;
import com.zenrivio.csp.common.interfaces.ApiResponse;

/**
 * Static entry to the CDC cache service of {@link CdcModule#factory}, as the console drawer calls it.
 */
public class CdcServiceClient {

    /** Subscribes to a service's data; updates are broadcast locally under the callback action. */
    public static ApiResponse subscribe(CspClient client, String appId, String serviceName, String callbackAction) {
        return CdcModule.factory.newPutResult(client, appId, serviceName, callbackAction);
    }

    public static ApiResponse unsubscribe(CspClient client, String appId, String serviceName) {
        return CdcModule.factory.newUpdateResult(client, appId, serviceName);
    }

    public static ApiResponse getData(CspClient client, String appId, String serviceName) {
        return CdcModule.factory.newGetResult(client, appId, serviceName);
    }

    public static ApiResponse setData(CspClient client, String appId, String serviceName, String data,
                                      String initParams, int ttl, String action) {
        return CdcModule.factory.newStoreResult(client, appId, serviceName, data, initParams, ttl, action);
    }

    public static ApiResponse resetTtl(CspClient client, String appId, String serviceName) {
        return CdcModule.factory.newClearResult(client, appId, serviceName);
    }
}
