package com.zenrivio.csp.cdc.internal.constants;

/**
 * This class contains all the constants used in CDC module.
 */
public class CdcConstants {

    public static String version = "";
    public static String moduleName = "CDC_MODULE";

}
