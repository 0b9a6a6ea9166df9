package com.zenrivio.dsf.scan.core;

/**
 * Chooses between the results two scanners gave for one object of its content type; null drops
 * both.
 */
public interface ScanPolicy {
    ScanResult select(ScanResult obj1, ScanResult obj2);

    String getContentType();
}
