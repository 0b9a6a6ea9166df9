package com.zenrivio.csp.internal.base.policy;

/**
 * A policy as loaded from the cache, the server or the defaults: the raw JSON, its parsed data,
 * when it was retrieved (unix seconds, as a string), its etag and whether it has expired.
 */
public class PolicyResult {
    private final String appId;
    private final String rawPolicy;
    private final PolicyData policyData;
    private String timestamp;
    private String etag;
    private boolean expired;

    public PolicyResult(String appId, String rawPolicy, PolicyData policyData, String timestamp) {
        this.appId = appId;
        this.rawPolicy = rawPolicy;
        this.policyData = policyData;
        this.timestamp = timestamp;
    }

    public String getAppId() {
        return appId;
    }

    public String getRawPolicy() {
        return rawPolicy;
    }

    public PolicyData getPolicyData() {
        return policyData;
    }

    /**
     * The typed settings of this policy; null when there is no data.
     */
    public PolicySettings getPolicy() {
        return policyData != null ? policyData.getParams() : null;
    }

    /**
     * The error-handling part of the policy (its retry count), read from the same settings.
     */
    public PolicySettings getError() {
        return getPolicy();
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public boolean isStale() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }
}
