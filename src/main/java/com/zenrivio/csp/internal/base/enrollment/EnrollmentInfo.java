/*
 * Holds one enrollment record, made of a token, the time of the last enrollment and a status
 * string, and checks for expiry against the current Unix time in seconds.
 */
package com.zenrivio.csp.internal.base.enrollment;

import com.zenrivio.csp.internal.base.device.DeviceUtils;

public class EnrollmentInfo  {
    private static final String logTag = EnrollmentInfo.class.getSimpleName();
    private EnrollmentToken token;
    private long lastEnrollTime;
    private String status;

    public EnrollmentToken getToken() {
        return token;
    }

    public void setLastEnrollTime(long lastEnrollTime) {
        this.lastEnrollTime = lastEnrollTime;
    }

    public void setToken(EnrollmentToken token) {
        this.token = token;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getLastEnrollTime() {
        return this.lastEnrollTime ;
    }
    public String getStatus(){
        return status;
    }


    public EnrollmentInfo() {
    }

    /**
     * Expired when there is no token or its ttl is earlier than now. Example: ttl 1000 at time
     * 1001 gives true, while ttl 1000 at time 1000 gives false, since the comparison is strict.
     */
    public boolean isExpired() {
        boolean result = false;
        long curtime = DeviceUtils.getUnixTimeSeconds();
        if ((this.token == null) ||
                (this.token.getTtl() < curtime))  {

            result = true;
        }
        return result;
    }
}
