package com.zenrivio.csp.internal.base.errorexception;

import com.zenrivio.csp.common.api.exception.CspGeneralException;

/**
 * The Class CspHttpException. HTTP exception object. This object also carries the response status
 * code along with exception info.
 */
public class CspHttpException extends CspGeneralException
{

    private static final long serialVersionUID = 5225519752004007006L;

    private int exceptionResponseCode;

    /**
     * Instantiates a new csp http exception.
     * 
     * @param code the code
     * @param message the message
     * @param statusCode the status code
     */
    public CspHttpException(String code, String message, int statusCode)
    {
        // The code and message go to CspGeneralException. CspHttpClient.post passes fixed text as
        // the code and the response body as the message.
        super(code, message);
        // 0 here means no HTTP status was read.
        exceptionResponseCode = statusCode;
    }

    @Override
    public String getDescription()
    {
        return super.getDescription();
    }
}
