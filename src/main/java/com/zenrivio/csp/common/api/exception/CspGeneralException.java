/*
 * Checked exception pairing the usual message with a separate description; CspClient.Builder.build
 * uses the description for the mismatched module's class name.
 */
package com.zenrivio.csp.common.api.exception;

public class CspGeneralException extends Exception {

	private static final long serialVersionUID = 4646638656598514091L;
	private String exceptionDescription;
    private String exceptionMsg;

    public CspGeneralException(String message, String description) {
        super(message);
        exceptionMsg = message ;
        exceptionDescription = description;
    }

    public String getDescription() {
        return exceptionDescription;
    }
}
