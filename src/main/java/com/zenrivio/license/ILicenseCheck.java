package com.zenrivio.license;

/**
 * The licence state, as {@link ComponentRegistrar} reports it.
 */
public interface ILicenseCheck {
    int getState();
}
