package com.zenrivio.csp.cdc.internal.constants;

/**
 * This class contains all the constants used in CDC module.
 */
public class CdcConstants {

    public static String version = com.zenrivio.csp.core.version.VersionInfo.VERSION;
    public static String moduleName = "CDC_MODULE";

}
