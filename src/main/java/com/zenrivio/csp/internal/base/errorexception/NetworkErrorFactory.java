package com.zenrivio.csp.internal.base.errorexception;

import com.zenrivio.csp.common.constants.CspErrorType;
import com.zenrivio.csp.internal.base.http.HttpResponse2;

/**
 * The Class NetworkErrorFactory. A factory class which generates a Network Http error. The
 * ErrorDetails from here is deserialized based on the serializer type range provided.
 */
public class NetworkErrorFactory
{
    private static final String logTag = NetworkErrorFactory.class.getSimpleName();

    /**
     * From network response. creates and error from HTTP response
     * 
     * @param response the http response object.
     * @param appId the AppId for which the Http call was made.
     * @param serviceName the service name
     * @return the error details
     */
    public static ErrorDetails fromNetworkResponse(HttpResponse2 response, String appId,
            String serviceName)
    {
        ErrorDetails eDetails;

        eDetails = new ErrorDetails();

        // The result is never null. With a null response it holds only this type and message, with
        // no serializer or attributes.
        eDetails.setErrorType(CspErrorType.NETWORK);
        eDetails.setMessage("Network Error");

        CspBackendErrorInfo cspError = null;
        if (response != null) {

            String statusMsg = response.getStatusMessage();
            if (statusMsg != null) {
                cspError = new CspBackendErrorInfo();
                // A body that does not parse stores a null serializer under CSP_BACKEND.
                if (!cspError.load(statusMsg)) {
                    cspError = null;
                }
            }

            eDetails.setSerializer(ErrorInfoSerializerType.CSP_BACKEND, cspError);
            eDetails.putAttribute("APPID",
                    (appId == null) ? "YOUR_CSP_APP_ID" : appId);
            eDetails.putAttribute("SVC_NAME", serviceName);
            // Stored as decimal text, for example "404". It is "0" when the call produced no
            // response.
            eDetails.putAttribute("HTTPSTATUSCODE", String.valueOf(response.getStatusCode()));
        }

        return eDetails;
    }
}
