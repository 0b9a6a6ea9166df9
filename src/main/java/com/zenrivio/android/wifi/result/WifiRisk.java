package com.zenrivio.android.wifi.result;

/**
 * A risk found on a Wi-Fi network.
 */
public interface WifiRisk {

    /**
     * Kinds of risk. The value is what the saved list stores.
     */
    enum RiskType {
        OpenWifi, WepWifi, ARPSpoofing, NeighborSpoofing, SSLStrip, SSLSplit, Karma;

        public int getValue() {
            return ordinal();
        }

        /**
         * Null for a value that no type has.
         */
        public static RiskType fromValue(int value) {
            for (RiskType type : values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Levels of risk; a higher value is more severe.
     */
    enum RiskLevel {
        Low, Medium, High;

        public int getValue() {
            return ordinal() + 1;
        }
    }

    RiskType getRiskType();

    RiskLevel getRiskLevel();

    long getFoundTime();
}
