package com.zenrivio.csp.core.version;

/**
 * Used to identify module related details
 */
public class VersionInfo {
    /**
     * Four-part dotted version string that identifies this module together with MODULE_NAME.
     */
    public static String VERSION = "2.6.154.0";
    public static String MODULE_NAME = "CORE_MODULE";
}
