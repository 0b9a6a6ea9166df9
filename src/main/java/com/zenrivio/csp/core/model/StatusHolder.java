package com.zenrivio.csp.core.model;

import com.zenrivio.csp.common.api.response.BaseApiResponse;

/**
 * Holds Status info
 */
public class StatusHolder extends BaseApiResponse {
}
