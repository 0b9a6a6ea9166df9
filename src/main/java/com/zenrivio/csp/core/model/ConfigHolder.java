package com.zenrivio.csp.core.model;

import com.zenrivio.csp.common.api.response.BaseApiResponse;

/**
 * Holds Configuration info
 */
public class ConfigHolder extends BaseApiResponse {
}
