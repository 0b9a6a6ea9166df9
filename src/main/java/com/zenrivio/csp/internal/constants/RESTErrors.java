/*
 * REST error codes. toString yields the code text, not the constant name, so NoSDError prints as
 * "0".
 */
package com.zenrivio.csp.internal.constants;

public enum RESTErrors {
    NoSDError("0"),
    ClientIdNonceMistch("1007"),
    ErrorPendingDelivery("2017"),
    EnrollmentMismatchError("CE_1013");

    String restError;

    RESTErrors(String restError) {
        this.restError = restError;
    }

    @Override
    public String toString() {
        return restError;
    }
}
