package com.zenrivio.csp.internal.base.errorexception;

import com.zenrivio.csp.internal.base.json.JsonExtractor;
import com.zenrivio.csp.internal.base.logging.LogManager;

/**
 * The Class CspBackendErrorInfo. json error description is given below
 * {"LogId":"NR.LOG.100","ErrorCode":"NR.ERR.100","ErrorDesc":"The device is not registered"}
 */
public class CspBackendErrorInfo implements ErrorInfo
{

    private static final String logTag = CspBackendErrorInfo.class.getSimpleName();
    private String errorCode;
    private String errorDesc;

    @Override
    public String getErrorCode()
    {
        return errorCode;
    }

    /**
     * Load. deserialize the string which has the above descrived formaat. This is from the
     * assumption that backend always send string formatted as above. so we deserialize into the
     * object
     * 
     * @param error the error
     * @return true, if successful
     */
    public boolean load(String error)
    {
        // Only an exception makes this false. Fields assigned before the failure keep their new
        // values, and the rest keep their old ones.
        boolean result = true;
        JsonExtractor extractor = new JsonExtractor();
        try {
            // The input is expected to be the backend JSON shown above. Text that is not JSON ends
            // in the catch.
            extractor.loadJson(error, false);
            errorCode = extractor.extractString("ErrorCode", true, false, false);
            errorDesc = extractor.extractString("ErrorDesc", true, false, false);
        }
        catch (Exception e) {
            LogManager.error(logTag, "Exception in load :" + e.getMessage());
            result = false;
        }
        return result;
    }
}
