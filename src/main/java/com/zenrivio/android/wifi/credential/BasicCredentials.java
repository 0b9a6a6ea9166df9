/*
 * Holds a user name and password, with null replaced by an empty string, so both fields are never
 * null. encode joins the Base64 of each part with a colon, or returns an empty string when either
 * part is empty.
 */
package com.zenrivio.android.wifi.credential;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.Charset;

/**
 * The definition of basic authentication credentials, with user name and password.
 */
public class BasicCredentials implements Credentials {

    private String userName = "";
    private String password = "";

    public BasicCredentials(String userName, String password) {
        if (null != userName) {
            this.userName = userName;
        }
        if (null != password) {
            this.password = password;
        }
    }

    @Override
    public String encode() {
        String data = "";
        // Both parts must be non-empty. For example, ("a", "") encodes to "".
        if (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(userName)) {
            // Each part is encoded separately with NO_WRAP, so no newline is added. For example,
            // ("a", "a") gives "YQ==:YQ==".
            String userNameEnc =
                    Base64.encodeToString(userName.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
            String passwordEnc =
                    Base64.encodeToString(password.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
            data = userNameEnc + ":" + passwordEnc;
        }
        return data;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getPassword() {
        return this.password;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares classes exactly, so an instance of a subclass is never equal to a
        // BasicCredentials.
        if (null == o || getClass() != o.getClass()) return false;

        BasicCredentials that = (BasicCredentials) o;

        if (!userName.equals(that.userName)) return false;
        return password.equals(that.password);
    }

    @Override
    public int hashCode() {
        // Safe without null checks because the constructor guarantees that both fields are
        // non-null.
        int result = userName.hashCode();
        result = 31 * result + password.hashCode();
        return result;
    }
}
