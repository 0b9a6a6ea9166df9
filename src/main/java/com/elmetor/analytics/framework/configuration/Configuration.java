package com.elmetor.analytics.framework.configuration;

import java.util.List;

/**
 * Base interface for configuration. Each collector-component
 * extracts its settings from a Configuration.
 */
public interface Configuration {

    /**
     * Get string value for the given key in configuration
     * 
     * @param keyPath Key to look up
     * @return string representation of the key
     */
    String getString(String keyPath);

    /**
     * Get list of string values for the given key in configuration
     * 
     * @param keyPath Key to look up
     * @return list of strings for the key
     */
    List<String> getStringList(String keyPath);

    /**
     * Get subsection for the given key in configuration
     * 
     * @param keyPath Key to look up
     * @return subsection for the key
     */
    Configuration getSection(String keyPath);

    /**
     * Get list of subsections for the given key in configuration
     * 
     * @param keyPath Key to look up
     * @return list of subsections for the key
     */
    List<Configuration> getSectionList(String keyPath);

}
