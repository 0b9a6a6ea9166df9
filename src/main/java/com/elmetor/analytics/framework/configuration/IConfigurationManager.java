package com.elmetor.analytics.framework.configuration;

/**
 * AnalyticsContext reads every section it needs from the Configuration returned here.
 */
public interface IConfigurationManager {

    /**
     * Get configuration, this method will be used by Framework to get configuration
     *
     * @return parsed configuration object
     */
    Configuration getConfiguration();

}
