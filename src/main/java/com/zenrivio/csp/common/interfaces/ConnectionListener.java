package com.zenrivio.csp.common.interfaces;

import com.zenrivio.csp.common.api.ConnectionStatus;

/**
 *  Registered callback receives the connection status of the service
 *  through its corresponding callbacks.
 */
public interface ConnectionListener {

    /**
     * Indicating that connection was successful
     *
     * @param status connection status
     */
    void onSuccess(ConnectionStatus status);

    /**
     * Indicating that connection was failed
     *
     * @param status connection status
     */
    void onFailure(ConnectionStatus status);

    /**
     * Indicating that disconnection was successful
     *
     * @param status connection status
     */
    void onStop(ConnectionStatus status);
}
