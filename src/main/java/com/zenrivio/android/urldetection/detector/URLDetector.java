/*
 * Declares a URL detector's lifecycle (start, observer registration, reset, stop) and the two
 * detector kinds, each with a name, a priority and a check for availability on the device.
 */
package com.zenrivio.android.urldetection.detector;

import android.content.Context;
import android.os.Build;

import com.zenrivio.android.diagnostics.Log2;
import com.zenrivio.monitor.MMSAccessibilityManager;

public interface URLDetector {

    void start();

    void addObserver(DetectorObserver observer);

    void reset();

    void stop();

    enum DetectorType {
        /**
         * Accessibility carries priority 1000 and History 900.
         */
        Accessibility("Accessibility", 1000),
        History("History", 900);

        private static final DetectorType[] ALL = DetectorType.values();
        private final String mTypeName;
        private final int mPriority;

        DetectorType(String typeName, int priority) {
            this.mTypeName = typeName;
            this.mPriority = priority;
        }

        public int getPriority() {
            return mPriority;
        }

        /**
         * Accessibility is enabled when the accessibility manager says so. History is enabled only
         * below API 23: for example, true on API 22 and false on 23 or later.
         */
        public boolean isEnabled(Context context) {
            boolean enabled = false;
            Log2.debug("TEST", "isEnabled");
            if (this.equals(Accessibility)) {
                Log2.debug("TEST", "Accessibility");
                enabled = MMSAccessibilityManager.getInstance(context).isEnabled();
            } else if (this.equals(History)) {
                if (Build.VERSION.SDK_INT < 23) {
                    enabled = true;
                }
            }
            return enabled;
        }
    }
}
