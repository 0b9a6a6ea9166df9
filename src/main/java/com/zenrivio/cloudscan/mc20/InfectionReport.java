package com.zenrivio.cloudscan.mc20;

/**
 * One detection to report: type 0 = apk, 1 = dex, 2 = file; detectSource 0 = local engine,
 * 1 = cloud; malware* come from the cloud, datMalware* from the local engine's signatures.
 */
public class InfectionReport {
    public int type = 0;
    public String name;
    public String hash;
    public long size = 0;
    public int versionCode = -1;
    public int detectSource = -1;
    public int scanType = -1;
    public String malwareName;
    public String malwareType;
    public String datMalwareName;
    public String datMalwareType;
    public String datIds;
    public String datVersion;
}
