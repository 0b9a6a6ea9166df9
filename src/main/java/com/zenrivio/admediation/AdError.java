package com.zenrivio.admediation;

/**
 * This is a simple data class that contains the error code and error message when an ad fails to
 * load. The error code is returned by <code>getErrorType()</code> and the message by
 * <code>getErrorMessage()</code>.
 */
public class AdError {
    /**
     * Unknown error.
     */
    public static final AdError UNKNOWN_ERROR = new AdError(1, "Unknown Error");
    /**
     * Network error.
     */
    public static final AdError NETWORK_ERROR = new AdError(1000, "Network Error");
    /**
     * No ad to show at this time.
     */
    public static final AdError NO_FILL = new AdError(1001, "No Fill");
    /**
     * Your ad was re-loaded too frequently.
     */
    public static final AdError RELOADED_TOO_FREQUENTLY = new AdError(1002,
            "Ad was re-loaded too frequently");
    /**
     * Server responded with an error.
     */
    public static final AdError SERVER_ERROR = new AdError(2000, "Server Error");
    /**
     * Internal error.
     */
    public static final AdError INTERNAL_ERROR = new AdError(2001, "Internal Error");
    /**
     * File download failed.
     */
    public static final AdError FILE_DOWNLOAD_ERROR = new AdError(3000, "File downloading Error");
    /**
     * File system related error.
     */
    public static final AdError FILE_IO_ERROR = new AdError(3001, "File IO error");
    /**
     * No offer was selected for the placement.
     */
    public static final AdError NO_OFFER = new AdError(3002, "no offer");
    /**
     * Ads have been disabled for this user.
     */
    public static final AdError NO_ADS_FOR_USER = new AdError(3003, "No Ads show for this user");
    /**
     * Only allow one ad to load at a time.
     */
    public static final AdError ONE_AD_AT_A_TIME = new AdError(3004,
            "Only one Ad can load at a time");
    /**
     * Operation timed out.
     */
    public static final AdError TIMEOUT = new AdError(3005, "Operation Timed out");
    /**
     * Two click ads are disabled right now.
     */
    public static final AdError TWO_CLICK_DISABLED = new AdError(3006, "Two click ads are disabled right now");

    /**
     * For new api error.
     */
    public static final AdError NEW_API_ERROR = new AdError(3007, "new api error");
    /**
     * For authority error.
     */
    public static final AdError AUTHORITY_ERROR = new AdError(3008, "android authority error");

    /**
     * Both fields are final, so instances are immutable and the constants can be shared.
     */
    private final int errorType;
    private final String errorMessage;

    /**
     * Construct an AdError object.
     * 
     * @param errorType The ad error code.
     * @param errorMessage The verbose error message corresponding to the error.
     */
    public AdError(int errorType, String errorMessage) {
        this.errorType = errorType;
        this.errorMessage = errorMessage;
    }

    /**
     * Get the error code of the ad error.
     */
    public int getErrorType() {
        return errorType;
    }

    /**
     * Get an explanatory message.
     * 
     * @return The error message.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * The equals() operator for the AdError class.
     * 
     * @param o The object to compare to.
     * @return true if same object else false.
     */
    @Override
    public boolean equals(Object o) {
        // Equal only when code and message both match. The copies AdMediator builds from
        // NO_ADS_FOR_USER, TWO_CLICK_DISABLED and NO_OFFER therefore equal those constants. The
        // same code with another message does not.
        boolean result = true;
        if (o == this) { // same object - true
            result = true;
        } else if (null == o) { // null object - false
            result = false;
        } else if (!(o instanceof AdError)) { // not instance of the same class - false
            result = false;
        } else {
            AdError other = (AdError) o; // check the error type and message
            if (other.getErrorType() != this.getErrorType()) {
                result = false;
            } else if (!other.getErrorMessage().equals(this.getErrorMessage())) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * The hashCode() operator for the AdError class.
     * 
     * @return The hashcode-value.
     */
    @Override
    public int hashCode() {
        return new org.apache.a.a.a.a_2(17, 31).a(this.errorMessage)
                .a(this.errorType).a();
    }

    /**
     * The toString operator for the AdError class.
     * 
     * @return a string-representation for this object.
     */
    @Override
    public String toString() {
        // For example, NO_FILL prints as "AdError[mErrorMessage=No Fill, mErrorType=1001]".
        return AdError.class.getSimpleName() + "[mErrorMessage=" + errorMessage + ", mErrorType="
                + errorType + "]";
    }
}
