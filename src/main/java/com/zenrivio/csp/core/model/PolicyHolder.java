package com.zenrivio.csp.core.model;

import com.zenrivio.csp.common.api.response.BaseApiResponse;

/**
 * Holds PolicyInfo
 */
public class PolicyHolder extends BaseApiResponse {
}
