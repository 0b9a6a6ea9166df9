package com.zenrivio.exceptions;

/**
 * A text command that is refused. Codes (WSCommandParser): 0 not activated, 1 unknown command,
 * 2 wrong or missing PIN, 3 PIN not accepted by text, 4 not a command of this app, 5 feature off,
 * 6 protection off, 7 locked out or subscription expired. A feature code names the feature that is off.
 */
public class SMSCommandException extends Exception {

    public enum Feature {
        FEATURE_LOCK(1), FEATURE_WIPE(2), FEATURE_LOCATE(3), FEATURE_MUGSHOT(4);

        private final int code;

        Feature(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private final int errorCode;
    private final int featureCode;

    public SMSCommandException(int errorCode) {
        this(errorCode, 0);
    }

    public SMSCommandException(int errorCode, int featureCode) {
        super("SMS command error " + errorCode);
        this.errorCode = errorCode;
        this.featureCode = featureCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getFeatureCode() {
        return featureCode;
    }
}
