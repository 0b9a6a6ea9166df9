package com.zenrivio.dsf.scan.impl;

import android.content.Context;

import com.zenrivio.cloudscan.mc20.CloudScanManager;
import com.zenrivio.cloudscan.mc20.CloudScanner;
import com.zenrivio.cloudscan.mc20.ReputationResult;
import com.zenrivio.cloudscan.mc20.ScanResult2;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanResult;
import com.zenrivio.dsf.scan.core.Threat;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Asks the cloud about an app (a recent answer is reused unless the enumerator forces a new
 * lookup): rating 4 is malware, 3 a trustable PUP, lower is clean. An app the cloud could not
 * answer for is left unscanned, with "CloudAppScanner.FailType" (1 no network, 2 server, 8 other)
 * on the object.
 */
public class CloudAppScanner extends ObjectScanner {
    public static final String DETECTED_OBJ = "CloudAppScanner.Detected.Obj";
    private static final int CACHE_DAYS = 1;
    private final Context context;
    private int limitSeconds = 60;

    public CloudAppScanner(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * How long one lookup may take, in seconds.
     */
    public void setLimit(int seconds) {
        limitSeconds = seconds;
    }

    @Override
    public String getName() {
        return "CloudAppScanner";
    }

    @Override
    public boolean isSupported(String contentType) {
        return ContentType.APP.getTypeString().equals(contentType);
    }

    @Override
    public ScanResult scan(ScanObj obj) {
        CloudScanManager csm = CloudScanManager.getInstance(context);
        ScanResult2 cached = Boolean.TRUE.equals(obj.getAttribute("CloudAppScanner.Force")) ? null
                : csm.getScanResultStore().getScanResult(obj.getId(), CACHE_DAYS);
        ReputationResult rep = (cached == null) ? lookup(csm, obj) : cached.reputation;
        if (rep == null) {
            return null;
        }
        if (rep.rating < 3) {
            return ScanResult.create(obj, null, this);
        }
        Threat t = Threat.create(obj.getContentType(), obj.getId(),
                rep.rating >= 4 ? Threat.Type.Trojan : Threat.Type.PUP,
                (rep.category != null && rep.category.name != null) ? rep.category.name : "Cloud/Rating" + rep.rating,
                null, obj.getPath(), 0, obj.getName());
        t.putMeta("ThreatMeta.McRepRating", Integer.toString(rep.rating));
        obj.setAttribute(DETECTED_OBJ, new Detection(obj, t, "cloud"));
        return ScanResult.create(obj, new Threat[] {t}, this);
    }

    private ReputationResult lookup(CloudScanManager csm, ScanObj obj) {
        final ReputationResult[] found = new ReputationResult[1];
        final int[] code = {8};
        final CountDownLatch done = new CountDownLatch(1);
        try {
            CloudScanner.ScanCompleteListener handle = csm.getScanner().scan(obj.getId(), new CloudScanner.ScanObserver() {
                @Override
                public void onResult(int type, String path, ScanResult2 result) {
                    found[0] = result.reputation;
                }

                @Override
                public void onProgress(int errorCode) {
                    code[0] = errorCode;
                    done.countDown();
                }
            }, 0);
            if (!done.await(limitSeconds, TimeUnit.SECONDS)) {
                handle.onComplete();
            }
        } catch (Exception e) {
            code[0] = 1;
        }
        if (found[0] == null) {
            obj.setAttribute("CloudAppScanner.FailType", code[0]);
        }
        return found[0];
    }
}
