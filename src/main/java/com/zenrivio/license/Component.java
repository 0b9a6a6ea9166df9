package com.zenrivio.license;

/**
 * A part of the app whose features follow the licence; registered with {@link ComponentRegistrar}.
 */
public interface Component extends LicenseObserver {
}
