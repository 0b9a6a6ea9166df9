package com.zenrivio.batteryadvisor.clouddata;

/**
 * The work of a battery cloud client.
 */
public interface DrainRateCallback {
    void execute(CloudRequest request);
}
