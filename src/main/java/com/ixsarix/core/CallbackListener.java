package com.ixsarix.core;

/** Told when a piece of a started service's work starts and ends. */
public interface CallbackListener {
    void operationStart(String component, String operation);

    void operationEnded(String component, String operation);
}
