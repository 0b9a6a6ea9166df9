package com.zenrivio.oobe;

/**
 * The results of a background registration, as the caller of the registration service gets
 * them (code and message).
 */
public final class BackgroundRegistrationError {
    private BackgroundRegistrationError() {
    }

    public enum ResultCode {
        SUCCESS(0, "Registration succeeded"),
        UNKNOWN(1, "Unknown error"),
        ERROR_NETWORK(2, "Network error"),
        ERROR_FATAL(3, "The server refused the registration"),
        ERROR_INVALID_DATA(4, "Invalid data"),
        ERROR_PIN(5, "Invalid PIN"),
        ERROR_EMAIL(6, "Invalid e-mail address"),
        ERROR_PASSWORD(7, "Invalid password"),
        ERROR_MSISDN(8, "Invalid phone number"),
        ERROR_TIMEOUT(9, "Timed out"),
        ALREADY_REGISTERED(10, "The device is already registered"),
        ERROR_ALREADY_ACTIVATED(11, "Already activated"),
        ERROR_MULTIPELICENSE(12, "No licence left on this account"),
        ERROR_MCC_MNC_BLOCK(13, "Not available on this network"),
        ERROR_EXPORT_COMPLIANT(14, "Not available in this country"),
        TABLET_NOT_SUPPORTED(15, "Tablets are not supported"),
        REG_IN_PROGRESS(16, "A registration is in progress"),
        ERROR_PREVIOUS_CALL_RUNNING(17, "A previous call is still running"),
        ERROR_MMS_EULA_NOT_ACCEPTED(18, "The licence agreement is not accepted");

        private final int code;
        private final String message;

        ResultCode(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
