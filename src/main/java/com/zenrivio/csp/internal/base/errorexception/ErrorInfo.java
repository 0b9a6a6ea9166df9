package com.zenrivio.csp.internal.base.errorexception;

/**
 * The Interface ErrorInfo. CSP-error json description given below
 * {"LogId":"NR.LOG.100","ErrorCode":"NR.ERR.100","ErrorDesc":"The device is not registered"}
 * interface has one method, when implemented provides the error code in the json
 */
public interface ErrorInfo
{

    /**
     * Gets the error code.
     * 
     * @return the error code
     */
    String getErrorCode();
}
