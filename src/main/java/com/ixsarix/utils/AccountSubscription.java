package com.ixsarix.utils;

/**
 * The kinds of account subscription that the product configuration gives as
 * "product_account_subscription" (0 when it gives none).
 */
public enum AccountSubscription {
    ENone(0),
    EFlex(1);

    private final int code;

    AccountSubscription(int code) {
        this.code = code;
    }

    /** Whether a configured subscription code is this kind. */
    public boolean matches(int code) {
        return this.code == code;
    }
}
