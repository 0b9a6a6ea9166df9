/*
 * Maps the result of StringFormatter.isValidPasswordFormat onto a PASSWORD_CHECK value, giving
 * FORMAT_ERROR when that check returns false or throws.
 */
package com.ixsarix.utils;

public class MyAccountUtils {

    public static enum PASSWORD_CHECK {
        CORRECT_PASSWORD,
        WRONG_PASSWORD,
        FORMAT_ERROR,
        FORMAT_OK
    }

    public static PASSWORD_CHECK checkPasswordFormat(String oPassword) {
        // Stays FORMAT_OK unless validation rejects the input, so this method returns only
        // FORMAT_OK or FORMAT_ERROR.
        PASSWORD_CHECK result = PASSWORD_CHECK.FORMAT_OK;
        boolean flag = false;

        try {

            flag = StringFormatter.isValidPasswordFormat(oPassword);
            if (flag == false) {
                result = PASSWORD_CHECK.FORMAT_ERROR;
            }
        } catch (Exception e) {
            // Any failure while validating counts as a format error
            result = PASSWORD_CHECK.FORMAT_ERROR;
        }

        return result;
    }
}
