package com.zenrivio.activation.mus.reporting2;

import android.content.Context;

import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager2;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;

/**
 * The account-linking (MUS) analytics events: the entitlement and device-registration states and
 * malware detections, sent as "event" reports when reporting is available.
 */
public final class MusReporter {
    private MusReporter() {
    }

    static void send(Context context, String event, String action, String label) {
        ReportManager2 reportManager = new ReportManagerDelegate(context);
        if (reportManager.isAvailable2()) {
            Report report = ReportBuilder.create("event");
            report.putField("event", event);
            report.putField("feature", "General");
            report.putField("category", "Lifecycle");
            report.putField("action", action);
            report.putField("label", label);
            report.putField("interactive", "false");
            report.putField("userInitiated", "false");
            reportManager.report2(report);
        }
    }

    public static class LifecycleReporter {
        private final Context context;

        public LifecycleReporter(Context context) {
            this.context = context;
        }

        public void reportEntitlementState(boolean entitled) {
            send(context, "mus_entitlement_state", "Entitlement State", String.valueOf(entitled));
        }

        public void reportPingRegisteredDeviceState(boolean registered) {
            send(context, "mus_registered_device_state", "Registered Device State", String.valueOf(registered));
        }
    }

    public static class ScanReporter {
        private final Context context;

        public ScanReporter(Context context) {
            this.context = context;
        }

        public void reportMalwareDetected(boolean realtime) {
            send(context, "mus_malware_detected", "Malware Detected", realtime ? "Realtime" : "On Demand");
        }
    }
}
