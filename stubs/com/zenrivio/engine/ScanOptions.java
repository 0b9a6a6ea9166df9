/*
 * Stand-in for the maker's native scan engine (not available): a small working engine in Java that
 * scans apps, files and data against a signature list shipped as data (assets/mcs/vsm.sdb), and
 * updates that list from a local file or an update server URL.
 */
package com.zenrivio.engine;

/**
 * Per-scan options: the largest file the engine reads (bytes; 0 = no limit).
 */
public class ScanOptions {
    public long maxFileSize = 0;
}
