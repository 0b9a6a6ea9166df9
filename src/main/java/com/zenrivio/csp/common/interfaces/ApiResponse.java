package com.zenrivio.csp.common.interfaces;

public interface ApiResponse {
    /**
     * Sets the callback; implementations may deliver the result right away for async responses.
     *
     * @param callback registered by client
     */
    void setCallback(ApiCallback callback);

    /**
     * @return : call back from caller
     */
    ApiCallback getCallback();

    /**
     * @return : whether a call back was set
     */
    boolean hasCallback();

    /**
     * @return : status for given request
     */
    ApiStatus getStatus();

    /**
     * @return : error for given request
     */
    ApiError getError();
}
