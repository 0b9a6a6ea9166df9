package com.zenrivio.network;

/** How a request to the server ended; listeners get the ordinal as the error code. */
public enum NetworkError {
    NO_ERROR, NOT_AVAILABLE, WIFI_NOT_AVAILABLE
}
