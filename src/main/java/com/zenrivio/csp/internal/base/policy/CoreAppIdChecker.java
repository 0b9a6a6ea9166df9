package com.zenrivio.csp.internal.base.policy;

import com.zenrivio.csp.internal.constants.CspFeature;

import java.util.Arrays;
import java.util.List;

/**
 * Tells the SDK's own (core) app ids from point-product ids, and supplies the built-in default
 * policy used when neither the cache nor the server has one.
 */
public class CoreAppIdChecker {
    private static final String DEFAULT_POLICY_ID = "default";
    private static final List<String> CORE_APP_IDS = Arrays.asList("", "YOUR_CSP_APP_ID",
            "YOUR_CSP_CORE_APP_ID", "YOUR_INTERNAL_APP_ID", "YOUR_POLICY_APP_ID",
            "YOUR_TELEMETRY_INTERNAL_ID", "e4924ad0-c513-11e3-be43-ef8523d0c858");
    private static final String DEFAULT_SETTINGS = "{\"policy_expiry\":\"86400\","
            + "\"policy_refresh_interval\":\"1800\",\"max_nonces\":\"10\",\"event_enabled\":\"1\","
            + "\"default_upload_interval\":\"86400\",\"offline_enrollment\":\"1\","
            + "\"context_upload_interval\":\"259200\",\"offline_enroll_interval\":\"10800\"}";

    public boolean isCoreAppId(String appId) {
        return appId != null && CORE_APP_IDS.contains(appId);
    }

    /**
     * Point products whose own policy is not found fall back to the MDC policy (app id "").
     */
    public boolean canFallBackToMdc(String appId) {
        return appId != null && !isCoreAppId(appId);
    }

    /**
     * A fresh copy of the default policy for the app id.
     */
    public PolicyData getPolicyData(String appId) {
        PolicyData data = new PolicyData();
        data.loadFromJson("{\"policy_id\":\"" + DEFAULT_POLICY_ID + "\",\"policy_version\":\"1\","
                + "\"policy_general_settings\":" + DEFAULT_SETTINGS + "}");
        return data;
    }

    public PolicyData lookupDefaultPolicy(String appId) {
        return getPolicyData(appId);
    }

    public boolean isDefaultPolicySet(PolicyData data) {
        return data != null && DEFAULT_POLICY_ID.equals(data.getPolicyId());
    }

    /**
     * The default policy carries its own expiry, so it is kept as it is.
     */
    public boolean isDefaultPolicyValid(PolicyData data) {
        return isDefaultPolicySet(data);
    }

    public boolean isFeatureEnabled(String appId, CspFeature feature) {
        String value = getPolicyData(appId).getParams().getParamMap().get(feature.name().toLowerCase());
        return "1".equals(value);
    }
}
