/*
 * Pairs each constant with a fixed dotted id string, which getErrorId returns unchanged; the
 * middle part of every id is either LOG or ERR.
 */
package com.zenrivio.csp.internal.base.errorexception;

/**
 * Error and log ids used for tracking.
 */
public enum CspErrorId
{
    RN_FLAG("RN.LOG.100"),
    ER_FLAG("ER.LOG.20"),
    OE_SD_FAILED("OE.ERR.100"),
    OE_CLIENT_ID_GENERATION_FAILED("OE.ERR.200"),
    OE_CLIENT_ID_OFFLINE("OE.LOG.300"),
    OE_CLIENT_ID_SYNCED("OE.LOG.400");
    
    private String errorId;
    private CspErrorId(String errorId)
    {
        this.errorId = errorId;
    }
    public String getErrorId()
    {
        return errorId;
    }
    

}
