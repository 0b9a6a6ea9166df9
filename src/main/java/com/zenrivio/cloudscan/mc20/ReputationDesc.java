package com.zenrivio.cloudscan.mc20;

/**
 * One reason for an app's rating.
 */
public class ReputationDesc {
    public String desc;

    public ReputationDesc(String desc) {
        this.desc = desc;
    }
}
