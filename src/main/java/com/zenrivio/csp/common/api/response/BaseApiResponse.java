/*
 * Mutable result returned by the API calls, carrying status, error, callback and an async flag.
 * setCallback calls onResult on the new callback at once only when async is already true, so
 * setAsync must come first for that immediate delivery; otherwise it only stores the callback.
 */
package com.zenrivio.csp.common.api.response;

import com.zenrivio.csp.common.interfaces.ApiCallback;
import com.zenrivio.csp.common.interfaces.ApiError;
import com.zenrivio.csp.common.interfaces.ApiResponse;
import com.zenrivio.csp.common.interfaces.ApiStatus;

/**
 * BaseApiResponse which is returned by the APIs
 */
public class BaseApiResponse implements ApiResponse {
    protected ApiCallback callback;
    protected ApiStatus status;
    protected ApiError error;
    protected boolean async;

    public void setError(ApiError apiError) {
        error = apiError;
    }

    @Override
    public void setCallback(ApiCallback callback) {
        this.callback = callback;
        if(isAsync())
            this.getCallback().onResult(this);
    }

    public void setStatus(boolean statusFlag) {
        this.status = new Status(statusFlag);
    }

    @Override
    public ApiCallback getCallback() {
        return callback;
    }

    public void setAsync(boolean asyncCall) {
        this.async = asyncCall;
    }

    @Override
    public boolean hasCallback() {
        return callback != null;
    }

    @Override
    public ApiStatus getStatus() {
        // A response whose status was never set reads as a failure, through a fresh false Status
        // on each call.
        return status != null ? status : new Status(false);
    }

    @Override
    public ApiError getError() {
        return error;
    }

    public boolean isAsync() {
        return async;
    }

    private class Status implements ApiStatus {
        private boolean value;

        Status(boolean value) {
            this.value = value;
        }

        @Override
        public boolean isSuccess() {
            return value;
        }
    }

}
