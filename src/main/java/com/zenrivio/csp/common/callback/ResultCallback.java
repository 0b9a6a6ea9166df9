package com.zenrivio.csp.common.callback;

import com.zenrivio.csp.common.interfaces.ApiCallback;

/**
 * The app-side name of {@link ApiCallback}: receives the completed ApiResponse of a call.
 */
public interface ResultCallback extends ApiCallback {
}
