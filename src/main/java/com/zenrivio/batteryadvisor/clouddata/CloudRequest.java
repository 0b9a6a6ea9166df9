package com.zenrivio.batteryadvisor.clouddata;

/**
 * Where and how a battery cloud client calls: the server address, the MAC key, the API name and
 * its version.
 */
public class CloudRequest {
    public final String addr;
    public final String key;
    public final String api;
    public final String apiVersion;

    public CloudRequest(String addr, String key, String api, String apiVersion) {
        this.addr = addr;
        this.key = key;
        this.api = api;
        this.apiVersion = apiVersion;
    }
}
