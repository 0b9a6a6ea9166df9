package com.zenrivio.csp.core.model;

import com.zenrivio.csp.common.api.response.BaseApiResponse;

/**
 * Holds Data info
 */
public class DataHolder extends BaseApiResponse {
}
