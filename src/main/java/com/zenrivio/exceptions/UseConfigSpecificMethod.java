package com.zenrivio.exceptions;

/**
 * Thrown by ConfigManager.getConfig for an entry that has a typed getter of its own.
 */
public class UseConfigSpecificMethod extends Exception {
    public UseConfigSpecificMethod(String message) {
        super(message);
    }
}
