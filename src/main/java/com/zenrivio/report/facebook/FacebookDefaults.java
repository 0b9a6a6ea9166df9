package com.zenrivio.report.facebook;

/**
 * Defaults of the "report.facebook" storage: install events go to Facebook only once enabled.
 */
final class FacebookDefaults {
    static final boolean enabled = false;

    private FacebookDefaults() {}
}
