package com.zenrivio.csp.internal.base.http;

import java.util.List;
import java.util.Map;

/**
 * The Class HttpResponse2. a class which will be used as a container for headers, status code and
 * status messages.
 */
public class HttpResponse2
{

    /**
     * Package-private so CspHttpClient can read statusCode directly. It stays 0 until set, which
     * isSuccessResponse treats as failure.
     */
    int statusCode;
    String statusMessage;
    /**
     * Holds HttpURLConnection.getHeaderFields output, or null if reading headers failed.
     */
    Map<String, List<String>> headers;

    /**
     * Gets the status message.
     * 
     * @return the status message
     */
    public String getStatusMessage()
    {
        return statusMessage;
    }

    public void setStatusCode(int code)
    {
        statusCode = code;
    }

    public void setStatusMessage(String message)
    {
        statusMessage = message;
    }

    public void setHeaders(Map<String, List<String>> headers)
    {
        this.headers = headers;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public Map<String, List<String>> getHeaders()
    {
        return headers;
    }

}
