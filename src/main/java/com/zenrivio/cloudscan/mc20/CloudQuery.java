package com.zenrivio.cloudscan.mc20;

/**
 * A pending cloud lookup handed to the threat manager.
 */
public class CloudQuery {
}
