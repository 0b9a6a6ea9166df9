package com.zenrivio.android.wifi.report.collectors;

/**
 * Interface of data collector
 */
public interface Collector {

    /**
     * Collect data
     */
    void collect() ;

    /**
     * Get the name of this component
     * @return component name
     */
    public String getName();
}
