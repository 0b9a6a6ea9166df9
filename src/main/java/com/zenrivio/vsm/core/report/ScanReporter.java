package com.zenrivio.vsm.core.report;

import android.content.Context;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.cloudscan.mc20.InfectionReport;
import com.zenrivio.cloudscan.mc20.InfectionReportManager;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.impl.Detection;
import com.zenrivio.mcs.engine.McsScanEngine;

import java.util.Collections;

/**
 * Turns an app detection into an infection report for the telemetry server.
 */
public class ScanReporter {
    private static final String TAG = "ScanReporter";
    private static volatile boolean debugLogging = false;

    public static void setDebugLogging(boolean enabled) {
        debugLogging = enabled;
    }

    /**
     * @param scanType 1 manual, 2 real-time, 4 scheduled, 8 initial.
     */
    public static void reportDetection(Context context, ObjectScanner scanner, Detection detection, int scanType) {
        if (detection == null || !ContentType.APP.getTypeString().equals(detection.obj.getContentType())) {
            return;
        }
        InfectionReport report = new InfectionReport();
        report.type = 0;
        report.name = detection.obj.getId();
        report.scanType = scanType;
        String name = detection.threat.getName();
        String type = detection.threat.getType().getTypeString();
        if ("cloud".equals(detection.source)) {
            report.detectSource = 1;
            report.malwareName = name;
            report.malwareType = type;
        } else {
            report.detectSource = 0;
            report.datMalwareName = name;
            report.datMalwareType = type;
            report.datVersion = McsScanEngine.getInstance().getDatVersion();
        }
        if (debugLogging) {
            Log2.debug(TAG, "report " + report.name + ": " + name + " by " + scanner.getName());
        }
        InfectionReportManager.getInstance(context).reportInfections(Collections.singletonList(report));
    }
}
